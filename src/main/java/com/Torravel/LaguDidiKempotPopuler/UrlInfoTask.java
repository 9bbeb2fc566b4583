/*
 * Reads the tags of a track at a url.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;
import java.util.HashMap;

/**
 * Work is split across threads by AsyncTask: doInBackground reads the tags away from the main
 * thread, and onPostExecute passes the TrackInfo, or null, to the listener on the main thread.
 */
public class UrlInfoTask extends AsyncTask<String, Void, TrackInfo> {
    private final TrackInfoListener listener;

    public UrlInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map takes the string as a network url; an empty map adds
            // no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A url the retriever cannot open throws IllegalArgumentException, a RuntimeException,
            // which ends as null: no tags.
            return null;
        } finally {
            try {
                // The finally block frees the retriever on both the success path and the failure
                // path. release is declared to throw IOException, so that exception has to be
                // caught here.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
