/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is written to shared
 * preferences, so other components can query it through the static helpers without binding to the
 * service. Cancel intents are caught in onStartCommand on the main thread, which sets flags and
 * loader or expander states that the worker checks after its long steps. The working playlist sits
 * in a static field that load and expand replace and save reads, so it outlives each service
 * instance.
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

public class Audio564831_PlaylistManager extends IntentService {
    /**
     * Preference file whose KEY_STATUS entry holds the last PlaylistStatus name, read back by
     * getStatus from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.";
    private static final String REQUEST_PREFIX = "com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.broadcast.";
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PLAYLIST_FILENAME = REQUEST_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = REQUEST_PREFIX + "PLAYLIST_ID";
    /**
     * Zero or negative disables the staleness check in loadPlaylist; when the extra is absent
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = REQUEST_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = REQUEST_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = REQUEST_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = REQUEST_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = REQUEST_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = REQUEST_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = REQUEST_PREFIX + "STATUS";
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and checked by the worker after loading and before expanding.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static so the playlist survives the service stopping itself once its queue is empty, which
     * lets a later expand or save request find it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio564831_PlaylistManager() {
        super("Audio564831_PlaylistManager");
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a save still running
        // when the service is destroyed is left to finish.
        if (status != PlaylistStatus.SAVING && (playlistLoader != null && (playlistLoader.isLoading() 
        		|| playlistLoader.isSaving()))) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, cancel included, is passed on to the queue; onHandleIntent ignores the
        // cancel action when it arrives there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty file name ends the request with ERROR_LOADING and an ERROR
                // broadcast, without creating a loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // The expander check also catches an expander cancelled during an earlier expand
                // request handled by this same instance.
                if (cancelRequested || (playlistLoader != null 
                		&& playlistLoader.isCancelled()) 
                		|| (playlistExpander !=
                		null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
                    return;
                }
                // On success the static playlist is replaced and PLAYLIST_LOADED carries both the
                // file name and the playlist id.
                if (playlist != null) {
                	if (playlist != null) {
                		Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                	}
                	return;
                }

                // Reached with a null playlist and no cancel, so the status set by loadPlaylist
                // travels with the broadcast: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                // when the loader reported failure.
                Intent errorIntent = new Intent();
                errorIntent.setAction(PLAYLIST_NOT_LOADED);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                errorIntent.putExtra(EXTRA_STATUS, status.name());
                errorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                broadcastManager.sendBroadcast(errorIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field and keeps the pre-expansion playlist for the
                // rest of this branch.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = currentPlaylist.id;
                Playlist expandedPlaylist = null;
                // Callers must supply all four resource ids; a missing extra yields 0, which is
                // not a valid resource id for getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A null file name passes this test, so saveAfter can be true; savePlaylist then
                // rejects the null name and reports ERROR_SAVING.
                boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra
                		(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current id and title, copies the remaining
                        // metadata, and receives the four resource arrays through addTracks.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                        		currentPlaylist.title);
                        if (playlistExpander != null) {
                            String[] filesArray = res.getStringArray(filesResId);
                            String[] titlesArray = res.getStringArray(titlesResId);
                            String[] descriptionsArray = res.getStringArray(descriptionsResId);
                            String[] trackTypesArray = res.getStringArray(trackTypesResId);
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.creator = currentPlaylist.creator;
                            playlistExpander.category = currentPlaylist.category;
                            playlistExpander.artwork = currentPlaylist.artwork;
                            expandedPlaylist = playlistExpander.addTracks
                            		(filesArray, titlesArray, descriptionsArray, 
                            		trackTypesArray).build();
                        }
                    }
                }
                // Catches a cancel issued from the main thread while the tracks were being added
                // and built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion, because the local
                // variable still refers to the old object at this point.
                AudioService.onPlaylistExpanded(currentPlaylist);

                if (expandedPlaylist != null) {
                    // broadcast
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only after the expansion succeeds, so failed
                    // or cancelled expansions leave the old one in place.
                    Audio564831_PlaylistManager.currentPlaylist = expandedPlaylist;
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist
                    		.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                // Saving runs on the same worker thread, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded yet, savePlaylist receives null and
                // reports ERROR_SAVING.
                Playlist currentPlaylist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else {
            	if (ACTION_CANCEL.equals(action)) {
                    // cancelling is handled in onStartCommand()
                    return;
                }
            }
        }
    }

    /**
     * The clock is read before load, and the age is that time minus the loader's timestamp. With
     * the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms old gives age > max, so the
     * status becomes STALE and null is returned. A timestamp in the future gives a negative age
     * and is treated as stale too. If the loader reports cancel or failure, null is returned and
     * the status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                	long age = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    	setStatus(PlaylistStatus.STALE);
                    	playlist = null;
                    } else {
                    	// Only a fresh result is built into a Playlist, marked FRESH and passed to
                    	// AudioService.
                    	playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from save all fall through to
     * ERROR_SAVING and an ERROR broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field makes onDestroy and cancel requests act on this save's loader
            // instead of the one from a previous load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // broadcast
                Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                broadcastManager.sendBroadcast(savedIntent);

                // Returning here keeps the success path out of the shared error handling below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);

        // broadcast
        broadcastError(fileName, null);
    }

    /**
     * commit() writes the preference synchronously, so once this returns the static status queries
     * in other components see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * An absent key reads as UNKNOWN; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusName = prefs.contains(KEY_STATUS) ? prefs.getString(KEY_STATUS,
            		PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Reports only the persisted status, which stays EXPANDING if the process ends mid-expansion.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Audio564831_PlaylistManager.ACTION_LOAD, null,
    			context, Audio564831_PlaylistManager.class);
    	intent.putExtra(Audio564831_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
    	intent.putExtra(Audio564831_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * The current status name is included so receivers can tell a cancel from a failure; the file
     * name and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
