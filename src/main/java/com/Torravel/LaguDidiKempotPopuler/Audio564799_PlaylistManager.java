/*
 * Runs on an IntentService worker thread to load, expand and save Playlist objects, reporting each
 * outcome through local broadcasts. onHandleIntent dispatches on the LOAD, EXPAND and SAVE
 * actions. loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader kept in fileTask, while
 * EXPAND builds a new playlist through a Playlist.PlaylistExpander kept in expandTask. The working
 * playlist lives in a static field shared by every instance; EXPAND and SAVE act on whatever it
 * holds, so it must be set first, by a LOAD or by setCurrentPlaylist. Each status change is
 * written to private SharedPreferences so that other components can query it through the static
 * is... helpers, while a CANCEL intent is handled on the main thread in onStartCommand.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio564799_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy and broadcastError; volatile so every
     * thread sees the latest value, which also mirrors the value persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both task fields are volatile because onStartCommand and onDestroy run on the main thread
     * and cancel the tasks that onHandleIntent is using on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by CANCEL and never reset in this instance, so every later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio564799_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio564799_PlaylistManager.currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is still loading, or saving while the status is anything other than
        // SAVING, is cancelled by writing its state directly; while the status is SAVING the
        // loader is left untouched.
        if (this.status != PlaylistStatus.SAVING && this.fileTask != null && (this.fileTask.isLoading() || this.fileTask.isSaving())) {
            this.fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.isRunning() || expandTask.isPending())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int nFlags, final int startId) {
        // CANCEL must be seen here because onHandleIntent handles intents one at a time on the
        // worker thread, so there it would only run after the task it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.fileTask != null) {
                    this.fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                this.stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, including CANCEL, which reaches
        // the final branch there and has no further effect.
        return super.onStartCommand(intent, nFlags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the extra is missing; createLoadIntent always passes
                // 0, which disables the age check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked after loading finishes, so a playlist that did load
                    // is still thrown away and reported as an error carrying the file name.
                    if (this.cancelled || (this.fileTask != null && this.fileTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the newly loaded playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", fileName);
                        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    } else {
                        // The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist, or still LOADING when the loader
                        // reported cancellation or failure.
                        final Intent broadcast2 = new Intent();
                        broadcast2.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast2.addCategory("android.intent.category.DEFAULT");
                        broadcast2.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast2.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(broadcast2);
                        return;
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without any file
                    // access.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
            }
            if ("com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist; without one it ends with ERROR_EXPANDING and an
                // error broadcast that carries neither a file name nor a playlist id.
                final Playlist currentPlaylist = getCurrentPlaylist();
                Playlist playlist2;
                if (currentPlaylist != null) {
                    playlist2 = currentPlaylist;
                }
                else {
                    playlist2 = null;
                }
                if (playlist2 != null) {
                    final String playlistId = playlist2.id;
                    final int filesResId = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME");
                    Playlist expanded;
                    // Checked before any resources are read, so a cancelled instance does no
                    // expansion work.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist2.id);
                        return;
                    }
                    else if (playlist2 != null) {
                        final Resources resources = this.getResources();
                        Playlist built = null;
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // its description, creator, category and artwork are copied over
                            // before tracks are added.
                            this.expandTask = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
                            if (this.expandTask != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                final Playlist.PlaylistExpander expandTask = this.expandTask;
                                expandTask.description = currentPlaylist.description;
                                expandTask.creator = currentPlaylist.creator;
                                expandTask.category = currentPlaylist.category;
                                expandTask.artwork = currentPlaylist.artwork;
                                // The four string arrays are passed to addTracks side by side, and
                                // build returns a new Playlist rather than changing the current
                                // one.
                                built = expandTask.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                        expanded = built;
                    }
                    else {
                        expanded = null;
                    }
                    // A cancellation made while addTracks or build ran wins over any result, which
                    // is then discarded.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist as it was before expansion, not the
                        // newly built one.
                        AudioService.onPlaylistExpanded(playlist2);
                        if (expanded != null) {
                            final Intent broadcast4 = new Intent();
                            broadcast4.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast4.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers reading it by PLAYLIST_ID find the new version.
                            setCurrentPlaylist(expanded);
                            broadcast4.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast4);
                        }
                        // Saving happens only when the SAVE_AFTER_EXPANDING flag is true and the
                        // file name is not empty; a null name passes this test, and savePlaylist
                        // then reports ERROR_SAVING.
                        if (!"".equals(fileName) && intent.getBooleanExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                            this.savePlaylist(expanded, fileName);
                            return;
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever getCurrentPlaylist holds; savePlaylist sets SAVING again and
                // reports an error if no playlist or file name is present.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    /**
     * Creates a fresh loader for each call, reads the file, then accepts it only if its timestamp
     * is recent enough. Example: with the one-day default (86,400,000 ms) and a file saved two
     * days earlier, age is 172,800,000 ms, so the status becomes STALE and null is returned. A max
     * age of zero or less accepts any file, while a timestamp later than the current time is
     * rejected whenever a positive max age is set.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        this.fileTask = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.fileTask != null) {
            try {
                // The current time is read before load runs, so time spent reading the file does
                // not count toward the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.fileTask.load(this, fileName);
                // A cancelled or failed loader returns null without a status change, leaving the
                // status at LOADING.
                if (this.fileTask.isCancelled() || this.fileTask.hasFailed()) {
                    return playlist;
                }
                final long age = currentTimeMillis - this.fileTask.timestamp;
                if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                    playlist = this.fileTask.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Wraps the playlist in a new loader and writes it to the file. Success sets SAVED and sends
     * PLAYLIST_SAVED. A null playlist, a null or empty file name, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.fileTask = new Playlist.PlaylistLoader(playlist);
            if (this.fileTask == null) {
                return;
            }
            try {
                this.fileTask.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * commit writes synchronously, so readStatus in other components sees the new value as soon as
     * this method returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet, or when the preferences cannot be
     * obtained.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * These helpers read the persisted status rather than the instance field, because callers have
     * no reference to the running service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Sets a max age of 0, so a LOAD started through this intent accepts a saved file however old
     * it is.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.action.LOAD", null, context, Audio564799_PlaylistManager.class);
        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * The shared start of every action and broadcast name used here, useful when building intent
     * filters.
     */
    public static String getActionPrefix() {
        return "com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.";
    }
    
    /**
     * Always carries the current status name; FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must expect either one to be missing.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Android creates services through a public no-argument constructor; the name given to the
     * superclass names the worker thread.
     */
    public Audio564799_PlaylistManager() {
        super("Audio564799_PlaylistManager");
    }
}
