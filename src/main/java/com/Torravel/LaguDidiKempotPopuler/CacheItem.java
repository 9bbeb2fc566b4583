/*
 * One entry of the audio cache: the state of a URL's track and the file it is downloaded to.
 */
package com.Torravel.LaguDidiKempotPopuler;

public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True while the downloaded file is kept. */
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    /** Name of the downloaded file in the cache folder; null before a download is started. */
    public String fileName;
    /** Playback position. */
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
