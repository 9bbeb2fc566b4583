/*
 * Told of each status change of an audio cache entry, keyed by the entry's URL.
 */
package com.Torravel.LaguDidiKempotPopuler;

public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState status);
}
