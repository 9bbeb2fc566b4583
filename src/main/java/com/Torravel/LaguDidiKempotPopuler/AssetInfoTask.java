/*
 * Reads the tags of a track packaged in the app's assets.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Reads the tags of the first descriptor only, on a background thread. The listener is called on
 * the UI thread with the TrackInfo, or with null for any failure, including an empty argument
 * list.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The try-with-resources closes the asset descriptor in every case. The finally block
        // releases the retriever even when setDataSource throws.
        try (AssetFileDescriptor afd = descriptors[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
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
