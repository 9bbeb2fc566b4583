/*
 * The tags of a track that the track-info dialog shows.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.media.MediaMetadataRetriever;

public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever that has been given the track. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
