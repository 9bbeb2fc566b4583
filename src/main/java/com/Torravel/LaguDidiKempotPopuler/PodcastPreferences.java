/*
 * The player settings the screens read when they start. The app has no settings screen, so the
 * screens always stream.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
