/*
 * Hands out ids that differ on every call, such as the request codes of PendingIntents that would
 * otherwise match one another.
 */
package com.Torravel.LaguDidiKempotPopuler;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
