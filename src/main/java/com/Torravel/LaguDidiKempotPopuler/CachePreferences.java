/*
 * The audio cache's settings. The app has no settings screen, so caching and the download queue
 * are always on; downloads need the external storage that holds the cache folder.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.os.Environment;

public final class CachePreferences {

    private CachePreferences() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files are kept. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued tracks are downloaded. */
    public static boolean isAutoQueueEnabled() {
        return true;
    }
}
