/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. The playlist being worked on lives in a static
 * field, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND, or
 * setCurrentPlaylist, left there. Every status change is also written to SharedPreferences, which
 * lets other components query progress through the static is... methods without binding to the
 * service. CANCEL is caught in onStartCommand on the main thread and reaches the running worker
 * through volatile fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio564846_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service, so it outlives the service and must be filled
	 * before an EXPAND or SAVE request is handled.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader is running, for a load or a save, so that CANCEL and onDestroy can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager; //broadcasts only within our app
	
	/** Constructor */
	public Audio564846_PlaylistManager() {
		super("Audio564846_PlaylistManager");
	}

	/** Provides a static way to set the current playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Provides a static way to get the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		//Create broadcast manager for events
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//Set cancellation state and stop activities that are cancellable
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() == true || loader.isSaving() == true)) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() == true || expander.isRunning() == true)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.action.CANCEL".equals(action)) {
				//Cancel expand and loading activities and stop service 
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.action.LOAD".equals(action)) {
				//Load playlist from the given file
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
				} else {
					final Playlist playlist = loadPlaylist(fileName,maxAge);
					// Cancellation is tested first, so a cancelled load is reported as
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName,null);
					} else if (playlist == null) {
						Intent loadResultIntent = new Intent();
						loadResultIntent.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadResultIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.STATUS", status.name());
						loadResultIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(loadResultIntent);
					} else if (playlist != null) {
						//Broadcast a PLAYLIST_LOADED message
						Intent loadResultIntent = new Intent();
						loadResultIntent.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers can fetch it through
						// getCurrentPlaylist as soon as they hear PLAYLIST_LOADED.
						Audio564846_PlaylistManager.currentPlaylist = playlist;
						loadResultIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", fileName);
						loadResultIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadResultIntent);
					}
				}
			} else if ("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.action.EXPAND".equals(action)) {
				//Expand current playlist using details in the intent parameter
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio564846_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				} else {
					final String playlistId = playlist.id; 
					final int filesResId = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty file name and the flag; a null name lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(fileName)) ? false : intent.getBooleanExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					//Expand the playlist
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this request started ends it without building
					// anything.
					if (cancelled) {
						//Stop activity immediately 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title and
							// copies its creator, category, description and artwork, so the built
							// playlist keeps that metadata alongside the added tracks.
							expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
							if (expander != null) {
								final String[] fileList = resources.getStringArray(filesResId);
								final String[] titleList = resources.getStringArray(titlesResId);
								final String[] descriptionsList = resources.getStringArray(descriptionsResId);
								final String[] trackTypesList = resources.getStringArray(trackTypesResId);
								expander.creator = playlist.creator;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.addTracks(fileList, titleList, descriptionsList, trackTypesList).build();
							}
						}
					}
					// A cancelled expander wins over any result, so a cancelled expand never
					// replaces the current playlist.
					if (expander != null && expander.isCancelled() == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						//Broadcast a PLAYLIST_EXPANDED message
						if (expandedPlaylist != null) {
							Intent expandResultIntent = new Intent();
							expandResultIntent.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers see the expanded playlist;
							// a later SAVE request writes this one.
							Audio564846_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandResultIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandResultIntent);
						}
						if (saveAfterExpanding == true) {
							//Save the expanded playlist
							savePlaylist(expandedPlaylist,fileName); 
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
			} else if ("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.action.SAVE".equals(action)) {
				//Save current playlist in a file using details in the intent parameter
				setStatus(PlaylistStatus.SAVING);
				// May be null if nothing was loaded or expanded yet, in which case savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = Audio564846_PlaylistManager.currentPlaylist; 
				final String fileName = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist,fileName);
			} else if ("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.action.CANCEL".equals(action)) {
				//This action is handled in the onStartCommand() method
			}
		}
	}

	/**
	 * Returns null unless the loader finishes without being cancelled or failing and the file is
	 * fresh enough; the status records which outcome occurred, and a fresh result is also handed
	 * to AudioService.
	 */
	private Playlist loadPlaylist(String fileName, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so that the time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this,fileName);
				if (loader.isCancelled() == true || loader.hasFailed() == true) {
					//Do nothing
				} else { 
					long lastUpdate = loader.timestamp;
					long age = now - lastUpdate;
					// With maxAge one day (86,400,000 ms) and a timestamp two days old, age is
					// 172,800,000, so the result is STALE and null; a timestamp in the future
					// gives a negative age and is also stale, while maxAge 0 accepts any age.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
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
	 * Validates its inputs, then wraps the playlist in a new loader and writes it to the named
	 * file, broadcasting PLAYLIST_SAVED on success or ERROR on failure.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName,null);
		} else {
			// Set again here because EXPAND can call this directly, and onDestroy relies on SAVING
			// to leave the save alone.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL during the save targets this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this,fileName);
					setStatus(PlaylistStatus.SAVED);
					//Broadcast a PLAYLIST_SAVED message
					Intent saveResultIntent = new Intent();
					saveResultIntent.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveResultIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(saveResultIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName,null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step; commit writes synchronously, so another
	 * component calling getStatus right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		//Set status
		final SharedPreferences sPrefs = getSharedPreferences("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager", MODE_PRIVATE);
		if (sPrefs != null) {
			final SharedPreferences.Editor sPrefsEditor = sPrefs.edit();
			if (sPrefsEditor != null) {
				sPrefsEditor.putString("STATUS", status.name());
				sPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the status last written by setStatus, from any instance; when nothing has been stored
	 * yet it answers UNKNOWN.
	 */
	private static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		//Get status
		final SharedPreferences sPrefs = cw.getSharedPreferences("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager", MODE_PRIVATE);
		if (sPrefs != null && sPrefs.contains("STATUS") == true) {
			status = PlaylistStatus.valueOf(sPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/** Returns true if the playlist manager status is EXPANDING. */
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw)==PlaylistStatus.EXPANDING);
	}

	/** Returns true if the playlist manager status is either LOADING or EXPANDING. */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	/** Returns true if the playlist manager status is either SAVING or EXPANDING. */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	/** Creates an intent for starting the PlaylistManager intent service. */
	static Intent createLoadIntent(Context context, String fileName) {
		// The max age of 0 makes loadPlaylist accept the file however old its timestamp is.
		Intent serviceIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.action.LOAD", null, context, Audio564846_PlaylistManager.class);
		serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", fileName);
		serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return serviceIntent;
	}
	
	/**
	 * Sends an ERROR broadcast that always carries the current status, so receivers can tell which
	 * step failed; the file name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		//Broadcast an ERROR message
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", fileName); 
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/** The prefix for actions and broadcasts. */
	public static String getActionPrefix() {
		// Shared start of every action and broadcast name this service uses, so receivers can
		// build matching filters.
		return "com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.";
	}
	
}
