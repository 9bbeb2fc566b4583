/*
 * Keeps track of which audio URLs have been downloaded to local files, in an in-memory
 * AudioCacheMap that is saved to and loaded from named cache files. Requests arrive as start
 * intents in onStartCommand or as direct calls through the binder. The work itself is handed to
 * helper services started by intent: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Their results come back as local broadcasts, which four inner receivers
 * registered in onCreate turn into map updates, pending-set and counter bookkeeping, and
 * re-broadcast AudioCache events. The state these paths share is the audioCache/currentFilename
 * pair, the savingName/loadingName in-flight guards, the change and save timestamps, and a static
 * registry of maps keyed by file name.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service. Every method reaches the map through the audioCache field, so after
 * onDestroy sets it to null the accessors fall back to defaults. broadcastManager is only assigned
 * in onCreate, so every broadcast path needs onCreate to have run first.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-wide registry of maps by cache file name, shared by every instance of this service.
     * putCache creates it on first use, so it stays null until then. A ConcurrentHashMap rejects
     * null values, which is why putCache removes the entry instead of storing a null cache.
     */
    private static Map<String, AudioCacheMap> caches;
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Preference keys are this prefix plus the cache file name. For example, the name "a.cache"
     * gives the key "notfound_a.cache".
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by startDownload that have not yet reported a terminal event.
     * The receivers decrement it and clamp it at zero. When it reaches zero they save the current
     * cache and leave the foreground.
     */
    private int activeDownloads;
    /**
     * URIs handed to the downloader that have not finished. The set is created lazily and set back
     * to null once its last entry is removed, so any check must go through isPending or test for
     * null.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file whose save or load is in flight, with an empty string meaning none.
     * It lets duplicate requests be dropped and lets result broadcasts be matched to the request
     * that caused them.
     */
    private String savingName;
    private String loadingName;
    /**
     * Name the current audioCache is stored under. queuedFilename holds a file to load once the
     * running save reports any outcome, and is cleared after that load starts.
     */
    private String currentFilename = "";
    private String queuedFilename = "";
    /**
     * A save records its start time, and the SAVED handler copies that start time into
     * lastSaveTime. Example: a save starts at t=100, a status change at 150, and SAVED arrives at
     * 200. Then lastSaveTime is 100 and lastChangeTime is 150, so hasChanges stays true and the
     * change made during the save is not lost.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Called after each STATUS_CHANGE broadcast, but only when it is set.
     */
    private StatusListener externalListener;

    /**
     * AudioCacheMap calls this when it drops an entry. The deleted flag picks a DELETED broadcast
     * or an ERROR broadcast with a message naming the path. The listener is reattached to every
     * map that becomes current.
     */
    private AudioCacheMap.EntryRemovalListener entryRemovalListener = new AudioCacheMap.EntryRemovalListener() {
        @Override
        public final void onEntryRemoved(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Initial map. onCreate replaces it when it is null or the shared EMPTY map, so the service
     * always starts with a map of its own.
     */
    AudioCacheMap audioCache = new AudioCacheMap(entryRemovalListener);

    /**
     * Stamping lastChangeTime on every status change is what makes hasChanges report unsaved work.
     * The broadcast carries the state's enum name, for example "READY", together with the URL.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.STATUS", status.name());
            broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILE", url);
            broadcastManager.sendBroadcast(broadcast);
            if (externalListener != null) {
                externalListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Sets up the notification channel and the four result receivers. Each receiver is registered
     * only while its field is null, and onDestroy nulls the fields again.
     */
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 on. The channel id "audio_cache" matches the one
        // getNotificationBuilder uses. Low importance, no lights, vibration or badge, and hidden
        // on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Only the EMPTY or null case is replaced. An existing map keeps its entries and just
        // receives the status listener below.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(entryRemovalListener);
        }
        audioCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.Torravel.LaguDidiKempotPopuler.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.Torravel.LaguDidiKempotPopuler.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.Torravel.LaguDidiKempotPopuler.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.Torravel.LaguDidiKempotPopuler.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.Torravel.LaguDidiKempotPopuler.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.Torravel.LaguDidiKempotPopuler.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // No save is in flight right after registration, so startSave will not mistake an
                // old name for a running save.
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.Torravel.LaguDidiKempotPopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.Torravel.LaguDidiKempotPopuler.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.Torravel.LaguDidiKempotPopuler.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.Torravel.LaguDidiKempotPopuler.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.Torravel.LaguDidiKempotPopuler.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to the current file
     * name when no name is given, and do nothing when both are empty. START_NOT_STICKY means the
     * system does not restart the service by itself after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.START")) {
        }
        else if (action.equals("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless hasChanges is true. Without it,
            // the save is attempted every time.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Torravel.LaguDidiKempotPopuler.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI");
            // Missing boolean extras default to false, so a bare DOWNLOAD intent neither
            // overwrites nor autoplays.
            boolean overwriteExisting = intent.getBooleanExtra("com.Torravel.LaguDidiKempotPopuler.extra.OVERWRITE", false);
            boolean playWhenReady = intent.getBooleanExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", false);
            PendingIntent playWhenReadyIntent = intent.getParcelableExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwriteExisting, playWhenReady, playWhenReadyIntent);
        }
        else if (action.equals("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI");
            // deleteCache's boolean result is not reported back to the sender of the intent.
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Used after the last active download ends and in onDestroy, so a file is written only when
     * something changed since the last completed save.
     */
    private void saveCurrentCache() {
        if (hasChanges()) {
            startSave(currentFilename, audioCache);
        }
    }
    private void saveCache(String filename) {
        startSave(filename, audioCache);
    }

    /**
     * Quietly ignores an empty name, a null map, or a save of the same file that is already
     * running. A duplicate request is dropped rather than queued, so changes made meanwhile wait
     * for the next save. The intent carries only the name, and the map is placed in the static
     * registry under that name before the saver starts.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(savingName)) {
            return;
        }

        Intent service = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME", filename);
        savingName = filename;
        // Recorded here and copied into lastSaveTime only when the saver reports SAVED for this
        // name.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, service);
    }

    /**
     * Starts the loader for the file. A second request for the file already loading is dropped. If
     * the file was the queued one, the queue is cleared so the saver receivers do not load it
     * again.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (filename.equals(loadingName)) {
            return;
        }

        Intent service = new Intent(this, AudioCacheLoader.class);
        service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME", filename);
        loadingName = filename;
        startService(service);

        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * A null name and an empty name are both ignored. A null cache removes the entry, because the
     * concurrent map cannot hold null values.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null) {
            return;
        }
        if (filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name and before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file in merge-and-delete mode. The loader receiver
     * later folds the current map into the loaded one, registers it under the current name and
     * deletes the other file. The request is skipped when a preference flag says the file was
     * already found missing or merged, and also when the name is the current one.
     */
    public final void mergeCache(String filename) {
        if (filename.length() == 0) {
            return;
        }
        boolean notFound = false;

        if (filename.length() > 0) {
            // Reads the flag written by markNotFound. It defaults to false when the key is absent.
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
            }
        }
        if (!notFound && !filename.equals(currentFilename)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME", filename);
            service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.MERGE_AND_DELETE", true);
            startService(service);
        }
    }

    // Makes the named cache current, creating and loading it when it is not in memory yet.
    private void switchCache(String filename, boolean save) {
        // When the name is not yet in the registry, a fresh empty map becomes current at once and
        // the load fills it later. The loader receiver then calls this again with save true. If
        // the registry now holds a different map under the name, the interim map is passed to that
        // map's merge.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            audioCache = new AudioCacheMap(entryRemovalListener);
            audioCache.statusListener = statusListener;
            putCache(filename, audioCache);
            loadCache(filename);
        }
        else {
            // Listeners are rebound so that events from a reused map reach this instance and not
            // an earlier one.
            cache.removalListener = entryRemovalListener;
            cache.statusListener = statusListener;
            // Merging happens only when the caller asks for it and the two maps differ. The target
            // receives the outgoing map through merge.
            if (save && audioCache != null && cache != audioCache) {
                cache.merge(audioCache);
            }
            audioCache = cache;
        }
        // Updated last, after the map swap, so currentFilename and audioCache always name each
        // other when this returns.
        currentFilename = filename;
    }

    /**
     * Switches the current cache file. Selecting the current name does nothing. On the first
     * selection, when no name is set yet, the unnamed map is merged into the target. Otherwise the
     * old map is registered and saved under its old name first. Example: with current "a",
     * selecting "b" registers and saves "a", then switches to "b" without merging. With a null
     * map, as after onDestroy, it switches directly.
     */
    public final void selectCache(String filename) {
        if (filename.length() == 0) {
            return;
        }
        if (audioCache != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            else {
                putCache(currentFilename, audioCache);
                saveCache(currentFilename);
            }
        }
        switchCache(filename, false);
    }
    // True when the cache changed after the start of the last completed save.
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created lazily. Adding a URI that is already pending changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * Null-safe on both the set and the URI.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download without overwrite or autoplay. It returns startDownload's result.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. startDownload clears the text, and PROGRESS updates the text and bar
     * on this same builder, so a new download shows the last bar values until its first progress
     * event arrives.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Returns true when the URI is already pending, when it is cached and its file still exists,
     * or when a download was started. It returns false for a null map, an empty URI or unavailable
     * storage. A URI the map lists as cached but whose file is gone falls through to a fresh
     * download.
     */
    public final boolean startDownload(final String fromUri, boolean overwriteExisting, boolean playWhenReady, PendingIntent playWhenReadyIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwriteExisting && audioCache.isCached(fromUri)) {
                String toPath = audioCache.getPath(fromUri);
                // The shortcut needs the file to exist on disk. The entry is marked READY and
                // listeners are told where the file is, without any download.
                if ((new File(toPath)).exists()) {
                    audioCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            // Without storage nothing is queued, the counter is not touched and the method returns
            // false.
            if (CachePreferences.isStorageAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each started download adds one to the counter and keeps the service in the
                // foreground under the download notification id. Each terminal event seen by the
                // receivers takes one away.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                audioCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                (new File(audioCache.getDirectory())).mkdirs();
                // The new path is stored in the map and then read back, so the intent carries
                // exactly what the map records.
                String toPath = audioCache.createPath(fromUri);
                audioCache.setPath(fromUri, toPath);
                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", fromUri);
                service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TO_PATH", audioCache.getPath(fromUri));
                service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", playWhenReady);
                // Tags the download with the cache file that was current when it started. The
                // receivers compare this tag with currentFilename to tell whether a result belongs
                // to the current map after a switch.
                service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUDIO_CACHE_FILENAME", currentFilename);
                service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TIMESTAMP", System.currentTimeMillis());
                if (playWhenReadyIntent != null) {
                    service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY_INTENT", playWhenReadyIntent);
                }
                // The downloader always receives false here. overwriteExisting only decides
                // whether the cached-file shortcut above is skipped.
                service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                service.putStringArrayListExtra("com.Torravel.LaguDidiKempotPopuler.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(service);
                // Marked pending after the service is started. startDownload then reports any
                // second request for the same URI as already handled.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The downloader answers with a CANCELLED
     * broadcast, and FileDownloaderReceiver does the status and counter bookkeeping.
     */
    public final void cancelDownload(String fromUri) {
        if (audioCache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = audioCache.getStatus(fromUri);
        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) {
            return;
        }

        Intent service = new Intent("com.Torravel.LaguDidiKempotPopuler.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", fromUri);
        service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TIMESTAMP", System.currentTimeMillis());
        service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(service);
    }
    /**
     * Returns true once a cached entry is handled, even though the file is deleted asynchronously.
     * The outcome arrives later as a DELETED or ERROR broadcast. It returns false when storage is
     * unavailable or the URI is not cached.
     */
    public final boolean deleteCache(final String fromUri) {
        if (audioCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!CachePreferences.isStorageAvailable() || !audioCache.isCached(fromUri)) {
            return false;
        }

        final String file = audioCache.getPath(fromUri);
        if (file != null && file.length() > 0) {
            if ((new File(file)).exists()) {
                // On success the entry stays tracked but is no longer marked downloaded, and its
                // status returns to READY.
                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    public final void onDeleteFinished(boolean success) {
                        if (success) {
                            audioCache.setDownloaded(fromUri, false);
                            audioCache.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, file);
                        }
                        else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, file));
                        }
                    }
                });
                deleter.execute(new String[] { file });
            }
            else {
                // The file is already gone, so only the map is reset, without any DELETED
                // broadcast.
                audioCache.setDownloaded(fromUri, false);
                audioCache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * The accessors below delegate to the current map. When the map is null, as after onDestroy,
     * they return an empty item, false or an empty path, and the setters do nothing.
     */
    public final CacheItem getItem(String url) {
        return audioCache != null ? audioCache.getItem(url) : CacheItem.empty();
    }
    public final boolean isTracked(String url) {
        return audioCache != null ? audioCache.isTracked(url) : false;
    }
    public final boolean isCached(String url) {
        return audioCache != null ? audioCache.isCached(url) : false;
    }
    /**
     * Pinning is recorded through the map's downloaded flag.
     */
    public final void setPinned(String fromUri, boolean pinned) {
        if (audioCache != null) {
            audioCache.setDownloaded(fromUri, pinned);
        }
    }
    public final void setProgress(String fromUri, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(fromUri, progress);
        }
    }
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (audioCache != null) {
            audioCache.setStatus(fromUri, status);
        }
    }
    public final String getPath(String fromUri) {
        return audioCache != null ? audioCache.getPath(fromUri) : "";
    }

    /**
     * Receivers are unregistered first, so results that arrive later are no longer handled,
     * including the outcome of the save started below. The in-flight names are reset along with
     * them.
     */
    public void onDestroy() {
        // Unregister downloader receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves only when something changed since the last completed save.
        saveCurrentCache();
        if (audioCache != null) {
            // The map may stay in the static registry after this service is gone. Clearing its
            // listeners stops it from calling back into a destroyed service.
            audioCache.statusListener = null;
            audioCache.removalListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * The broadcast helpers below all use the AudioCache action namespace with the default
     * category and go through the local broadcast manager, so only this app's receivers get them.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE extra and no message. Receivers cannot tell from it which
     * URI or file failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Error tied to one URI, with a human-readable message.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Remembers a missing cache file so that it is not merged again.
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        // Example: the file "b.cache" sets "notfound_b.cache" to true. apply writes to disk
        // asynchronously, while later reads in this process see the value at once.
        editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
        editor.apply();
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the current one. Only SAVED is re-broadcast, as
     * DOWNLOADED. CANCELLED and ERROR just settle the pending set and the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Torravel.LaguDidiKempotPopuler.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                String toPath = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.PATH");
                // The autoplay intent fires before any bookkeeping. A cancelled PendingIntent is
                // ignored, so the rest of the handling still runs.
                if (intent.getBooleanExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                }

                // Only a pending URI counts against activeDownloads. Unknown URIs still get the
                // DOWNLOADED broadcast but leave the counter alone.
                if (isPending(fromUri)) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);

                    // Clamped at zero so that extra terminal events cannot drive it negative.
                    // Reaching zero saves any changes and removes the foreground notification.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader, in either normal mode or merge-and-delete mode. In
     * normal mode it acts only on a load for the current name or the name in flight, and clears
     * loadingName once that load finishes. Results for other names are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Torravel.LaguDidiKempotPopuler.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra("com.Torravel.LaguDidiKempotPopuler.extra.MERGE_AND_DELETE", false);
                // Merge mode: the loaded map for the other file absorbs the current map and
                // becomes current. It is registered under the current name, the other file is
                // deleted and flagged as missing, and its registry entry is dropped. Nothing
                // happens when the name is current or no loaded map is registered under it.
                if (mergeAndDelete) {
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap cache = getCache(filename);
                        if (cache != null) {
                            cache.removalListener = entryRemovalListener;
                            cache.statusListener = statusListener;
                            if (cache != audioCache && audioCache != null) {
                                cache.merge(audioCache);
                            }
                            audioCache = cache;
                            // The merged map now lives under the current file name, so saves of
                            // the current file include the absorbed entries.
                            putCache(currentFilename, audioCache);

                            // The other file is resolved in the app's private files directory and
                            // deleted in the background. The result of the delete is ignored.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    public final void onDeleteFinished(boolean success) {
                                        // Do nothing
                                    }
                                });
                                deleter.execute(new String[]{path});
                            }
                            // Flagged so that a later mergeCache with this name does not start the
                            // loader again.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }
                        }
                        else {
                            return;
                        }
                    }
                    else {
                        return;
                    }

                    // Counts as a change, so the next save with ONLY_IF_CHANGED writes the merged
                    // result.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
                else if (filename.equals(currentFilename)) {
                    switchCache(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingName = "";
                }
                else if (filename.equals(loadingName)) {
                    loadingName = "";
                }
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Reported only for the load in flight, and the guard is released so the same file
                // can be requested again.
                String filename = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME");
                if (filename != null && filename.equals(loadingName)) {
                    broadcastCancelled(filename);
                    loadingName = "";
                }
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only flagged, so mergeCache stops asking for it.
                // A normal load that finds no file ends with a generic error.
                String filename = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Torravel.LaguDidiKempotPopuler.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Torravel.LaguDidiKempotPopuler.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                }
                else if (filename != null && filename.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver for the save named in savingName and ignores results
     * for any other name. All three outcomes release savingName and then start the queued load, if
     * there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Torravel.LaguDidiKempotPopuler.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    // The save's start time, not its finish time, becomes the last save time, so
                    // changes made while it ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingName = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    broadcastCancelled(filename);
                    savingName = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    broadcastError();
                    savingName = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Each branch acts on the current map only when the download
     * was tagged with the current cache file or when the map already tracks the URI. DOWNLOADED is
     * forwarded to AudioCacheUpdater when the tag names another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A null or missing tag never matches, so such events depend on the map tracking the
            // URI.
            String cacheFilename = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.Torravel.LaguDidiKempotPopuler.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (forCurrentCache || audioCache.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.TO_PATH");

                    audioCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The URI is marked pending here as well, so that terminal events for it are
                    // counted and cleared.
                    addPending(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.Torravel.LaguDidiKempotPopuler.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (forCurrentCache || audioCache.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.TO_PATH");

                    // Marks the entry as downloaded before the status change, so anyone reacting
                    // to the DOWNLOADED status already sees the flag set.
                    audioCache.setDownloaded(fromUri, true);
                    audioCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // Computed before the URI is removed from the pending set, because removing it
                    // first would make isPending false and leave the counter too high.
                    boolean wasActive = forCurrentCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);

                    if (wasActive) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file, so record it there.
                if (!forCurrentCache) {
                    // This also runs when the block above has already updated the current map for
                    // a tracked URI, so such a download is recorded in both places. An event with
                    // any empty field is dropped.
                    String toPath = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.TO_PATH");
                    if (cacheFilename == null || cacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
                        return;
                    }

                    // The original extras are copied so that autoplay data reaches the updater.
                    // KEY and PATH are the names AudioCacheUpdaterReceiver reads back.
                    Intent service = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        service.putExtras(intent.getExtras());
                    }
                    service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.KEY", fromUri);
                    service.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, service);
                }
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (forCurrentCache || audioCache.isTracked(fromUri)) {
                    // Missing byte counts default to 0. The int casts leave sizes up to
                    // Integer.MAX_VALUE bytes unchanged.
                    long progressBytes = intent.getLongExtra("com.Torravel.LaguDidiKempotPopuler.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Torravel.LaguDidiKempotPopuler.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.TO_PATH");
                    String toFilename = "";
                    if (toPath != null) {
                        // Takes the part after the last slash, or else after the last backslash,
                        // and the whole path when there is neither. Example:
                        // "/data/music/song.mp3" becomes "song.mp3".
                        int pathIndex = toPath.lastIndexOf('/');
                        if (pathIndex < 0) {
                            pathIndex = toPath.lastIndexOf('\\');
                        }
                        if (pathIndex >= 0 && pathIndex < toPath.length()) {
                            toFilename = toPath.substring(pathIndex + 1);
                        }
                        else {
                            toFilename = toPath;
                        }
                    }

                    Notification notification = getNotificationBuilder().setContentText(toFilename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Same id as the foreground notification, so this replaces it in place instead
                    // of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (forCurrentCache || audioCache.isTracked(fromUri)) {
                    // Marks the entry CANCELLED. Only a download counted as active also leaves the
                    // pending set and lowers the counter.
                    audioCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean wasActive = forCurrentCache || isPending(fromUri);
                    if (wasActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (forCurrentCache || audioCache.isTracked(fromUri)) {
                    // The error is re-broadcast with the downloader's message when one is given,
                    // and otherwise as a generic error. The counter is then settled in the same
                    // way as for a cancel.
                    audioCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String message = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        broadcastError();
                    }

                    boolean wasActive = forCurrentCache || isPending(fromUri);
                    if (wasActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
