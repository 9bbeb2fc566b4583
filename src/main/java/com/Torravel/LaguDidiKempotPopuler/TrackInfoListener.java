/*
 * Receives a track's tags on the main thread; null when they could not be read.
 */
package com.Torravel.LaguDidiKempotPopuler;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
