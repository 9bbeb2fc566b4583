/*
 * Runs playlist work off the main thread as an IntentService: load, expand and save requests
 * arrive as intents, onHandleIntent handles them one at a time, and each outcome goes out as a
 * local broadcast carrying a status name, file name or playlist id. A static current playlist is
 * shared across requests, so a load or expand replaces it and a later expand or save reads it.
 * Every status change is also written to private shared preferences, which the static query
 * methods read back without needing a service instance. A cancel intent is caught in
 * onStartCommand before it is queued, and it marks the active loader and expander as cancelled.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//!\class Audio564847_PlaylistManager an asynchronous intent service that loads, expands or saves an Audio564847 playlist
public class Audio564847_PlaylistManager extends IntentService {

	/**
	 * Besides prefixing action names, this string is the name of the shared preferences file that
	 * setStatus writes and getStatus reads.
	 */
	private static final String ACTION_PREFIX = "com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager";
	// the extras use a prefix without the "Audio564847" part
	private static final String EXTRA_PREFIX = "com.Torravel.LaguDidiKempotPopuler.PlaylistManager";

	/**
	 * Request actions, matched in onHandleIntent; only LOAD has a public intent factory in this
	 * class.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	/**
	 * Result actions, sent through LocalBroadcastManager, so only receivers in the same process
	 * get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	/**
	 * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	/**
	 * These four extras hold ids of parallel string-array resources; each reads as 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the file name extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	public Audio564847_PlaylistManager() {
		super("Audio564847_PlaylistManager");
	}


	/**
	 * Static, so it outlives any one service instance in the process; load and expand write it on
	 * the worker thread, while expand and save read it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled;

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// A loader that is saving is left to finish when the status is SAVING; loading, and any
		// pending or running expansion, are stopped.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cancel is handled here because onStartCommand runs at once on the main thread, whereas a
	 * queued intent would only reach onHandleIntent after the current job ended; super still
	 * queues it, and it lands in the empty branch there.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		// gets called on a special worker thread
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day
				// A null name also takes this path, and broadcastError then omits the file name
				// extra.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Checked after loading, so a playlist that finished while a cancel arrived is
					// discarded and reported as CANCELLED_LOADING.
					if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (null != playlist) {
						if (playlist != null) {
							final Intent avIntent = new Intent();
							avIntent.setAction(ACTION_PLAYLIST_LOADED);
							avIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							avIntent.putExtra(EXTRA_FILENAME, fileName);
							avIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(avIntent);
						}
					} else {
						// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader reported failure without throwing.
						final Intent avIntent = new Intent();
						avIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						avIntent.addCategory(Intent.CATEGORY_DEFAULT);
						avIntent.putExtra(EXTRA_STATUS, status.name());
						avIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(avIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a prior successful load or a setCurrentPlaylist call.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						Resources res = this.getResources();
						if (res != null) {
							builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (builder != null) {
								final String[] audioFiles = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the loaded playlist, so the expanded one
								// keeps it while its tracks come from the four arrays.
								builder.description = playlist.description;
								builder.creator = playlist.creator;
								builder.category = playlist.category;
								builder.artwork = playlist.artwork;
								newPlaylist = builder.addTracks(audioFiles, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from the main thread during build() is only seen here, after the
					// build returns.
					if (builder != null && builder.isCancelled()) { // checks the builder's cancelled status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != newPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist); // notify AudioService with the playlist before expansion
						if (newPlaylist != null) {
							final Intent avIntent = new Intent();
							avIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							avIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							avIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(avIntent);
						}
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, or with no file name,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here
			}
		}
	}


	//!\return the loaded playlist, or null if loading failed or the file is too old
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigned to the field so a cancel from the main thread can reach the loader while load
		// runs.
		storage = new Playlist.PlaylistLoader(); // no constructor args; it's initialized via load(...)
		if (storage != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				storage.load(this, fileName);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Example: with the default maximum of 86,400,000 ms, a file stamped
					// 90,000,000 ms before now is STALE and null is returned. A timestamp after
					// now gives a negative age, which is also treated as stale.
					long fileAge = now - storage.timestamp;
					//\note maxAgeMillisecs <= 0 means don't check a file's age
					if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist); // notify AudioService of the loaded playlist
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Stays false for a null playlist, a null or empty file name, or an IOException, and each
		// of those ends in ERROR_SAVING plus an error broadcast.
		boolean success = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field, but while the status is SAVING onDestroy leaves this loader
			// alone.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, fileName);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent avIntent = new Intent();
					avIntent.setAction(ACTION_PLAYLIST_SAVED);
					avIntent.addCategory(Intent.CATEGORY_DEFAULT);
					avIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(avIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously on the worker thread, so the new status can be read back as
		// soon as this returns.
		final SharedPreferences sp = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		// Without a stored value the result is UNKNOWN; valueOf throws if the stored text names no
		// PlaylistStatus constant.
		if (sp != null && sp.contains("STATUS")) {
			final String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * These helpers read the persisted status rather than the field, so callers need only a
	 * context, not the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	static Intent createLoadIntent(Context context, String saveFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio564847_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, saveFilename);
		// A maximum age of zero skips the age check, so any saved file loads however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	private void broadcastError(String fileName, String playlistId) {
		final Intent avIntent = new Intent();
		avIntent.setAction(ACTION_ERROR);
		avIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always sends the current status field, so callers set the status before calling this.
		avIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			avIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			avIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(avIntent);
	}

	//!\return the string used to prefix the actions of this class, including the trailing dot
	public static String getActionPrefix() {
		// The trailing dot lets receivers match both the request actions and the broadcast actions
		// by this one prefix.
		return ACTION_PREFIX + ".";
	}

}
