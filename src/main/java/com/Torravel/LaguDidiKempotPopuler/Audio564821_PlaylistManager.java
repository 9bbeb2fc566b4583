/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist through a PlaylistLoader and keeps it only if it is recent enough. EXPAND rebuilds the
 * current playlist from four string-array resources with a PlaylistExpander, and SAVE writes the
 * current playlist back to a file. The static currentPlaylist connects these steps: a successful
 * load or expand replaces it, and expand and save read it, so they need an earlier load or a
 * setCurrentPlaylist call. CANCEL is handled in onStartCommand on the main thread, so it can reach
 * a job that is already running.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving Playlist
 * objects on a background thread. The status is kept in the shared preferences
 * and can be queried at any time by a call to isExpanding,
 * isLoadingOrExpanding or isSavingOrExpanding.
 * <p>
 * Results are sent as local broadcasts:
 * 1. After a load -- PLAYLIST_LOADED with the filename and the playlist id.
 * If no playlist was loaded, PLAYLIST_NOT_LOADED is sent with the status and
 * the filename. If the playlist does not exist, the status is NOT_FOUND.
 * <p>
 * 2. After expanding -- PLAYLIST_EXPANDED with the playlist id.
 * <p>
 * 3. After saving -- PLAYLIST_SAVED with the filename.
 * <p>
 * When loading, expanding or saving fails or is cancelled, ERROR is sent with
 * the status and, where known, the filename or the playlist id.
 * <p>
 * A cancel intent stops a running load or expansion.
 */
public class Audio564821_PlaylistManager extends IntentService {

    /**
     * The worker thread writes these fields and onStartCommand and onDestroy read them on the main
     * thread, so volatile makes each write visible to the other thread.
     */
    private volatile com.Torravel.LaguDidiKempotPopuler.Playlist.PlaylistLoader playlistLoader;
    private volatile com.Torravel.LaguDidiKempotPopuler.Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent, and checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared with the rest of the process and outlives this service instance. It
     * is the input to EXPAND and SAVE and the result of a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    public Audio564821_PlaylistManager() {
        super("Audio564821_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running load or save as cancelled when the service stops, except while status is
        // SAVING, so a save in progress is not interrupted.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if ((playlistExpander != null) &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs before the intent is queued, so the cancel reaches the loader or expander
            // that onHandleIntent is using right now.
            if ("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, but onHandleIntent only returns when it reaches
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME");
                // If the extra is absent, a saved playlist older than one day counts as stale.
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAge =
                        intent.getLongExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                // An empty or missing filename is reported as ERROR_LOADING before any loader is
                // created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel from any source (the flag, the loader or an expander) wins over a
                // result, even if loadPlaylist returned a playlist.
                if (cancelled ||
                        ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Success
                    if (playlist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        bcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", filename);
                        bcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(bcast);
                    }

                    return;
                }

                // This point is reached when loadPlaylist returns null. The STATUS extra carries
                // whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
                // loader reported failure without throwing.
                Intent bcast = new Intent();
                bcast.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.STATUS", status.name());
                bcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(bcast);
                return;
            } else if ("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                Resources resources;
                // All four ids default to 0 when absent. Each is passed straight to
                // getStringArray, so the caller must supply every one of them.
                int filesResId = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId =
                        intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId =
                        intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename =
                        intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME");
                // Only an empty filename blocks saving here. A null filename with the flag set
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                boolean save = (!"".equals(filename)) &&
                        intent.getBooleanExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                Playlist expandedPlaylist = null;

                // Checked before the expander is built, so a CANCEL that arrived earlier skips the
                // resource work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if ((playlist != null) &&
                        ((resources = getResources()) != null)) {
                    // The expander is stored in the field so that onStartCommand and onDestroy can
                    // cancel it while addTracks runs.
                    playlistExpander =
                            new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);

                    if (playlistExpander != null) {
                        String[] filenames =
                                resources.getStringArray(filesResId);
                        String[] titles =
                                resources.getStringArray(titlesResId);
                        String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                        playlistExpander.description = playlist.description;
                        playlistExpander.creator = playlist.creator;
                        playlistExpander.category = playlist.category;
                        playlistExpander.artwork = playlist.artwork;
                        // The four arrays are read from resources and added as tracks in one step.
                        // The playlist's metadata is copied onto the expander first, so build()
                        // carries it into the new playlist.
                        expandedPlaylist =
                                playlistExpander.addTracks(filenames, titles,
                                        descriptions, trackTypes).build();
                    }
                }

                // A cancel during addTracks or build is reported as CANCELLED_EXPANDING, with the
                // id of the playlist that was being expanded.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    // Success
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        bcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(bcast);
                    }

                    // Saving happens after the EXPANDED broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if ("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getCurrentPlaylist holds. If there is no current playlist or the
                // filename is null or empty, savePlaylist sends an ERROR broadcast with
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
                return;
            }
        }

        return;
    }

    /**
     * Returns the loaded playlist only when the load was neither cancelled nor failed and its
     * timestamp is within maxAge. In every other case it returns null and leaves the reason in
     * status. The new loader is stored in the field so that a CANCEL can mark it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time the load itself takes does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long loadedAt = playlistLoader.timestamp;
                    long difference = now - loadedAt;

                    // A maxAge of 0 or less accepts any age. With the default of one day, a
                    // playlist saved 2 hours ago gives a difference of 7,200,000, which is at most
                    // 86,400,000, so it is FRESH. One saved 25 hours ago, or with a timestamp in
                    // the future (a negative difference), is STALE.
                    if ((maxAge <= 0) || ((difference >= 0) && (difference <= maxAge))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND separately from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader built from it and broadcasts PLAYLIST_SAVED
     * on success. A null playlist, a null or empty filename, or an IOException falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bcast = new Intent();
                bcast.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(bcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the guard fails or when save throws. The success path returns before this
        // point.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the status in the field, which the broadcasts use, and in private shared preferences,
     * which the static queries use. commit writes synchronously, so a query made right after this
     * call sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(
                "com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, for example before the first intent is
     * handled.
     */
    private static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                cw.getSharedPreferences(
                        "com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name,
            // so only setStatus should write this key.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Sets the max age to 0, so a saved playlist of any age is accepted as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.action.LOAD", null, context,
                Audio564821_PlaylistManager.class);
        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status from the field, so callers call setStatus before this method. The filename
     * and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            bcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            bcast.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(bcast);
    }

    /**
     * Returns the prefix shared by the action strings above, so receivers can build matching
     * filters from it.
     */
    public static String getActionPrefix() {
        return "com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.";
    }
}
