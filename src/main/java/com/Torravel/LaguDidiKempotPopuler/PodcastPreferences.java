/*
 * The player settings the screens read when they start.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.content.Context;

public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.Torravel.LaguDidiKempotPopuler.PodcastPreferences";
    private static final String PLAYER_MODE = "PLAYER_MODE";

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        String mode = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_MODE, PlayerMode.STREAM.name());
        return PlayerMode.valueOf(mode);
    }
}
