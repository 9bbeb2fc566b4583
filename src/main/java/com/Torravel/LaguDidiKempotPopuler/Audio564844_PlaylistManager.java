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

public class Audio564844_PlaylistManager extends IntentService {
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private static Playlist currentPlaylist;

	public Audio564844_PlaylistManager() {
		super("Audio564844_PlaylistManager");
	}

	/**
	 * Gets the action prefix for this class.
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the currently loaded playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the currently loaded playlist.
	 * @return currently loaded playlist
	 */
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
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * In addition to processing LOAD, EXPAND, SAVE & CANCEL actions,
	 * this method also broadcasts completion intents (PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR) when
	 * processing of each action completes.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String FILENAME =
						intent.getStringExtra(EXTRA_FILENAME);
				final long MAX_AGE_MILLISECS =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								MAX_AGE_DEFAULT);
				if (FILENAME == null || "".equals(FILENAME)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
					return;
				}
				final Playlist PLAYLIST = loadPlaylist(FILENAME,
						MAX_AGE_MILLISECS);
				// Loading counts as cancelled if the service, the loader or
				// the expander was cancelled.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(FILENAME, null);
				} else if (PLAYLIST != null) {
					if (PLAYLIST != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						currentPlaylist = PLAYLIST;
						broadcastIntent.putExtra(
								EXTRA_FILENAME, FILENAME);
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, PLAYLIST.id);
						broadcastManager.sendBroadcast(
								broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(
							EXTRA_FILENAME, FILENAME);
					broadcastManager.sendBroadcast(
							broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A new PlaylistExpander builds the expanded playlist from
				// the current playlist.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist PLAYLIST = null;
				String playlistId = oldPlaylist.id;
				final int FILE_RES_ID =
						intent.getIntExtra(EXTRA_FILES_RES_ID,
								0);
				final int TITLE_RES_ID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID,
								0);
				final int DESC_RES_ID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int TRACK_TYPE_RES_ID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
								0);
				final String FILENAME =
						intent.getStringExtra(EXTRA_FILENAME);
				final boolean IS_SAVE_AFTER_EXPANDING =
						!""
							.equals(FILENAME) &&
						intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							final String[] FILES =
									res.getStringArray(FILE_RES_ID);
							final String[] TITLES =
									res.getStringArray(TITLE_RES_ID);
							final String[] DESCS =
									res.getStringArray(DESC_RES_ID);
							final String[] TRACK_TYPES =
									res.getStringArray(TRACK_TYPE_RES_ID);
							Playlist.PlaylistExpander newExpander = expander;
							newExpander.description = oldPlaylist.description;
							newExpander.creator = oldPlaylist.creator;
							newExpander.category = oldPlaylist.category;
							newExpander.artwork = oldPlaylist.artwork;
							PLAYLIST = newExpander.addTracks(
									FILES, TITLES, DESCS, TRACK_TYPES).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (PLAYLIST != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(oldPlaylist);
					if (PLAYLIST != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						currentPlaylist = PLAYLIST;
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, PLAYLIST.id);
						broadcastManager.sendBroadcast(
								broadcastIntent);
					}
					if (IS_SAVE_AFTER_EXPANDING) {
						savePlaylist(PLAYLIST, FILENAME);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist PLAYLIST = currentPlaylist;
				final String FILENAME =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(PLAYLIST, FILENAME);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.

			}
		}
	}

	/**
	 * Loads a playlist from local app storage. Returns the loaded Playlist
	 * on success or null otherwise.
	 * @param fileName
	 * @param maxAgeMilliSecs
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed; nothing to return.
				} else {
					// Age of the stored playlist relative to the time
					// loading began.
					long ageMilliSecs = currentTime -
							loader.timestamp;
					if (maxAgeMilliSecs > 0 &&
							(ageMilliSecs < 0 ||
							ageMilliSecs > maxAgeMilliSecs)) {
						// The playlist is considered stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(
					playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(
						Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(
						broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Sets the current PlaylistStatus and saves it in the app's
	 * shared preferences.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
				TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Create a new Editor.
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Set the values.
				prefsEditor.putString(KEY_STATUS, newStatus.name());
				// Commit the edits synchronously.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Gets the status from app's shared preferences.
	 * @param context
	 * @return status
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				TAG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(
							KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns true if a playlist is being expanded.
	 * @return true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	/**
	 * Returns true if a playlist is being loaded or expanded.
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isBusy = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			isBusy = true;
		}
		return isBusy;
	}

	/**
	 * Returns true if a playlist is being saved or expanded.
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isBusy = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			isBusy = true;
		}
		return isBusy;
	}

	/**
	 * Creates an Intent to load the playlist stored in the given file.
	 * @return the newly created Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio564844_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Name of the shared preferences file holding the status. */
	private static final String TAG =
			"com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager";

	private static final String ACTION_PREFIX =
			TAG + '.';

	/** Default maximum age of a stored playlist: one day. */
	private static final long MAX_AGE_DEFAULT = DateUtils.DAY_IN_MILLIS;

	/** Intent actions used by PlaylistManager for event broadcasting: */
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/** Intent extra keys used by PlaylistManager: */
	public static final String EXTRA_FILENAME =
			"com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Set to true to save the playlist after it has been expanded. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			"com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.PLAYLIST_ID";
	/** Operation result. */
	public static final String EXTRA_STATUS =
			"com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.STATUS";

	/** Shared preference keys used by PlaylistManager: */
	private static final String KEY_STATUS = "STATUS";
}
