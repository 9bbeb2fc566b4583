/*
 * Downloads one URL to a file for each queued intent on IntentService's worker thread, reporting
 * each stage as a local broadcast: DOWNLOADING, periodic PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. Every broadcast carries all extras of the request intent plus the source URL, so a
 * receiver can match it to its request. Cancel requests are handled in onStartCommand on the main
 * thread, ahead of the queue. They reach the running download through the volatile fromUri,
 * timestamp and cancelled fields and the current listener's flag. The transfer itself is delegated
 * to DownloadUtils, which calls back into DownloadProgressListener.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the main thread and read on the worker thread, hence volatile; checked after the
     * transfer returns so that CANCELLED is sent instead of DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * URL and timestamp of the request being handled, recorded by onHandleIntent so onStartCommand
     * can decide whether a cancel request targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the latest download; its own cancelled flag is what the transfer sees while it
     * runs.
     */
    volatile DownloadProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so a transfer still running when the service is destroyed sees the
        // cancellation at its next progress callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // a cancel request older than the current download does not apply to it
                boolean cancel = true;
                // The age test applies only when both timestamps are non-zero: a cancel stamped
                // 100 against a download stamped 200 is ignored, while a zero on either side lets
                // the cancel through.
                if (timestamp != 0 && this.timestamp != 0 && (timestamp < this.timestamp))
                    cancel = false;

                // A null URL cancels whatever is running and an empty URL never matches; otherwise
                // the URL must equal the current one and the request must not be older. The
                // CANCELLED broadcast names the current download's URL.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancel)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel or not, is still passed to IntentService, which queues it for
        // onHandleIntent; a cancel has been handled here, so onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Both the URL and the target path are required; the ERROR broadcast still echoes the
        // request's extras.
        if (this.fromUri == null || toPath == null) {
            sendError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File resultFile = download(
                this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel seen during or right after the transfer wins over a finished file, so
        // DOWNLOADED is not sent in that case.
        if (cancelled) {
            sendCancelled(this.fromUri, intent);
            return;
        }

        // A null result here means download has already sent ERROR, so nothing more is broadcast.
        if (resultFile != null)
            localBroadcastManager.sendBroadcast(new Intent()
                    .setAction(BROADCAST_DOWNLOADED)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtras(intent != null ? intent.getExtras() : new Bundle())
                    .putExtra(EXTRA_FROM_URI, this.fromUri)
                    .putExtra(EXTRA_TO_PATH, resultFile.getAbsolutePath()));
    }

    private File download(String fromUrl, String toPath, String acceptHeader,
                                         Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (null == fromUrl || null == toPath) return null;
        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URL, so a URL ending in song.mp3
        // aimed at /music becomes /music/song.mp3. The IllegalArgumentException thrown when no
        // name is found is not caught by the IOException handler below.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUrl, null, null);
            if (null == filename) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // With overwrite off, an existing file is returned at once, so the caller sends DOWNLOADED
        // without any DOWNLOADING or PROGRESS broadcast.
        if (!overwrite && toFile.exists()) return toFile;

        WifiManager.WifiLock wifiLock = null;
        try {
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it. If
                // acquire is unsupported, the failure is logged and the download goes ahead
                // without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Sends the final absolute path, which differs from toPath when toPath named a
            // directory.
            localBroadcastManager.sendBroadcast(new Intent()
                    .setAction(BROADCAST_DOWNLOADING)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtras(sourceIntent != null ? sourceIntent.getExtras() : new Bundle())
                    .putExtra(EXTRA_FROM_URI, fromUrl)
                    .putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath()));
            // A new listener is made for each download, so the cancel path flags the one for the
            // current transfer; it gets a copy of the request intent for its extras, and a cancel
            // that came before it was set.
            progressListener = new DownloadProgressListener(fromUrl, new Intent(sourceIntent));
            progressListener.cancelled = cancelled;
            // Blocks the worker thread until the transfer ends; an IOException from it becomes an
            // ERROR broadcast carrying the exception message, and a null result.
            DownloadUtils.download(fromUrl, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUrl, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // Released only if held, since acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    /**
     * putExtras copies the request's extras first, so the explicit URL set afterwards overrides
     * any FROM_URI extra they carried.
     */
    private void sendCancelled(String fromUrl, Intent sourceIntent) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(sourceIntent != null ? sourceIntent.getExtras() : new Bundle())
                .putExtra(EXTRA_FROM_URI, fromUrl));
    }

    private void sendError(String fromUrl, String errorMessage, Intent sourceIntent) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(sourceIntent != null ? sourceIntent.getExtras() : new Bundle())
                .putExtra(EXTRA_FROM_URI, fromUrl)
                .putExtra(EXTRA_ERROR_MESSAGE, errorMessage));
    }

    /**
     * Broadcast and action names are built on PREFIX and extra keys on EXTRA_PREFIX, so a request
     * intent must carry keys spelled exactly this way.
     */
    private static final String PREFIX = "com.Torravel.LaguDidiKempotPopuler.FileDownloader.";
    private static final String EXTRA_PREFIX = "com.Torravel.LaguDidiKempotPopuler.extra.";
    private static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    private static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * Sends PROGRESS broadcasts for one transfer and returns its own cancelled flag, which the
     * service sets on a cancel or on destroy.
     */
    private final class DownloadProgressListener implements DownloadUtils.ProgressListener {

        private String fromUri;
        private Intent sourceIntent;
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getProgressInterval() {
            // For example, a 100 MiB total gives 5 MiB steps, and a 10 MiB total gives 0.5 MiB,
            // which is raised to the 2 MiB floor. A total of 0, before setTotalBytes is called,
            // also gets 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 1024*1024*2); // 5% of the total, at least 2MiB
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast, but the flag is still returned to
            // the caller on every call.
            if (!cancelled)
                localBroadcastManager.sendBroadcast(new Intent()
                        .setAction(BROADCAST_PROGRESS)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(sourceIntent != null ? sourceIntent.getExtras() : new Bundle())
                        .putExtra(EXTRA_FROM_URI, fromUri)
                        .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                        .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
            return cancelled;
        }
    }
}
