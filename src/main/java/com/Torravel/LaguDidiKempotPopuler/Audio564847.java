/*
 * Runs a playlist screen that lists audio tracks, drives an AudioService through start intents and
 * a bound connection, and keeps its play controls, seek bar and title in step with the service's
 * local broadcasts. onCreate either asks Audio564847_PlaylistManager to load a saved JSON playlist
 * or builds one from resource arrays. The manager's answers arrive in PlaylistManagerReceiver,
 * which adopts the manager's static current playlist and syncs it with the service. onStart binds
 * the service and registers the receivers, and onStop saves, unbinds and unregisters them.
 * Ringtone actions pass through write-settings and storage permission steps, and track details go
 * through a progress dialog before an info dialog.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own listener for the control buttons and the playlist rows, so onClick,
 * onItemClick and buildContextMenu are called back by the views and by the PlaylistAdapter created
 * in updateAdapter.
 */
public class Audio564847 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it about the "material"
	 * key.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the audio service's local broadcasts registered in onStart. Every broadcast is
		 * dropped while the service is playing some other playlist, so only this activity's
		 * playlist can move its controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.Torravel.LaguDidiKempotPopuler.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.STATE");
				intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState, and NullPointerException when the state extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							Audio564847.this.setTrackTitle(audioService.getNowPlayingText());
						}
						// True here means playing: setPlayButtonVisible hides the play button and
						// shows pause, but only while the service is on this playlist, which the
						// check at the top already ensures.
						setPlayButtonVisible(true);
						stopBlink();
						// The seek bar may be null after onStop cleared it, hence the check; a
						// track being prepared starts the bar and the time label at zero.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlayerUi();
						setPlayButtonVisible(true);
						stopBlink();
						break;

					case Paused:
						// Paused shows the play button and starts the blink timer, whose runnable
						// toggles the current-time label so the paused position flashes.
						setPlayButtonVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Stopped:
						// onStop sets seekBar to null, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						setPlayButtonVisible(false);
						stopBlink();
						// A real track title is blanked to an empty string, but the "no track"
						// text is kept, so a stopped player still reads "no track" if that was
						// showing.
						if (statusText != null && !statusText.equals(Audio564847.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Rows redraw on every state change so each row can reflect the new playback
				// state; recyclerView is set in onCreate, before onStart registers this receiver.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// updatePlayerUi sets from the service duration.
					int seekPosition = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.NOW_PLAYING_TEXT");
				// Empty or null text becomes the "no track" string. Non-empty text arriving while
				// the service is stopped is blanked unless the title currently shows "no track";
				// for example, a title of "Song A" with a stopped service gives "", while a "no
				// track" title lets the new text through.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(Audio564847.this.getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				Audio564847.this.setTrackTitle(text);
			}
			else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for track changes
			}
			else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.ERROR_MESSAGE");
				// A missing message leaves the title untouched.
				if (errorMessage != null) {
					Audio564847.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's results. LOADED and EXPANDED both take the playlist the
		 * manager holds statically, reapply the stored repeat and shuffle preferences, sync it
		 * with the service and rebind the adapter; NOT_LOADED falls back to expandPlaylist, whose
		 * result arrives later as EXPANDED.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced, so it compares the service with the
				// playlist shown until now: true when the service has no playlist yet or is
				// already on this one.
				boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

				// Modes come from the preferences, not from the loaded file, so the user's last
				// choice overrides whatever the saved playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio564847_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Sync the playlist between us and the audio service
					syncServicePlaylist(currentPlaylist);

					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is written straight back through the manager, now
					// carrying the modes just applied.
					savePlaylist();

					// No play intent is sent here; the service only receives the new playlist
					// object with startIndex 0, so an idle or same-playlist service picks up the
					// reloaded tracks.
					if (playNow) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					// A service already paused on this playlist restarts the blinking time label,
					// as the Paused broadcast would have done.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the tracks are rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio564847_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playNow) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}

				// Stops the refresh spinner started by expandPlaylist whether or not a playlist
				// came back.
				hideRefreshAction();
			}
			else if ("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name goes through PlaylistStatus.valueOf, which throws for an unknown
				// name. Only ERROR_EXPANDING acts, stopping the refresh spinner so it does not
				// keep spinning after a failed rebuild.
				String statusName = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the current playlist that brings each tracked cache entry in line with
	 * the files on disk and with what the audio service is playing. doInBackground returns whether
	 * any entry changed, and onPostExecute redraws the list only then. The work runs against the
	 * activity held in the activity field.
	 */
	final class CacheUpdateTask extends AsyncTask {
		com.Torravel.LaguDidiKempotPopuler.Audio564847 activity;

		CacheUpdateTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;

			// Without a playlist or a cache service nothing is checked and the result is false.
			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				boolean autoCache = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoQueueEnabled();

				if (activity.audioService == null) {
					// We don't have a service, only handle exists/not-exists
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.currentPlaylist.getItem(i);

						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// A pinned entry stays pinned only while caching is enabled, it
								// has a non-empty file name and that file exists under the cache
								// path; otherwise it is unpinned.
								if (cacheItem.pinned) {
									boolean autoCacheable = (autoCache && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
									if (!autoCacheable) {
										// The cached file does not exist. Turn off the pinned flag.
										activity.audioCacheService.setPinned(url, false);
										modified = true;
									}
								}
								else {
									// If this item is cached, handle whether to keep it or to get rid of it
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean autoCacheable = (autoCache && activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
										if (!autoCacheable) {
											// The cached file does not exist.
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										else {
											// The cached file exists. Turn on the pinned flag.
											activity.audioCacheService.setPinned(url, true);
										}
										modified = true;
									}
								}
							}
						}
					}
				}
				else {
					// The service's current item is used only while the service plays this
					// playlist; otherwise each track is compared with AudioItem.empty().
					AudioItem currentItem = null;
					boolean currentPlaylistIsPlaying = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					if (currentPlaylistIsPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}

					int count = activity.currentPlaylist.size();
					// isCancelled is part of the loop condition, so onStop's cancel ends the pass
					// between tracks.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						boolean currentItemIsPlaying = false;

						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.url;
							currentItemIsPlaying = currentItemIsPlaying || item.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.pinned) {
									boolean autoCacheable = (autoCache && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
									if (!autoCacheable) {
										// The cached file does not exist. Turn off the pinned flag.
										activity.audioCacheService.setPinned(url, false);
										modified = true;
									}
								}
								else {
									// If this item is cached, handle whether to keep it or to get rid of it
									CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean autoCacheable = (autoCache && activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
										if (!autoCacheable) {
											// The cached file does not exist.
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										else {
											// The cached file exists. Turn on the pinned flag.
											activity.audioCacheService.setPinned(url, true);
										}
										modified = true;
									}
								}

								// Downloads start here only for queued items when auto-queue is
								// on, and only for cacheable tracks that are not live. A PLAYING
								// or STREAMING marker on a track the service is not playing from
								// this playlist is reset to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.url);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!currentPlaylistIsPlaying || !currentItemIsPlaying) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The track the service is on gets STREAMING or PLAYING while it plays
							// and PAUSED while paused; a stopped service changes nothing here.
							if (currentPlaylistIsPlaying && currentItemIsPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			boolean modified = ((Boolean)resultObject).booleanValue();
			// A cancelled task leaves the list alone even if entries changed.
			if (!isCancelled()) {
				if (modified && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds "audio_event": "Audio" lowercased to "audio" plus the "_event" suffix.
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Last text put in the title line, written by setTrackTitle and restored in onCreate; several
	 * places compare it with the "no track" string to decide whether a real title is showing.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; controls check it for null because the
	 * binding may not have completed.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio564847.CacheUpdateTask cacheUpdateTask;

	private LocalBroadcastManager localBroadcastManager;

	private int toolbarColor;

	private MenuItem refreshItem;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 until onCreate resolves the default from AppNameProvider; used for the fallback share
	 * text.
	 */
	int appNameKey = -1;

	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * Display rotation read in onCreate, -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Main and dimmed colors for the controls, replaced by applyTheme.
	 */
	private int mainColor = 0xdfffffff;
	private int dimColor = 0xdfffffff;

	/**
	 * serviceBound follows the connection callbacks, while bindRequested is set as soon as
	 * bindService is called. onStop unbinds when either is true, so a bind still in progress is
	 * also released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Playlist shown in the list. It may be replaced by the service's own instance in
	 * onServiceConnected, or by the manager's playlist when a load or expand finishes.
	 */
	private Playlist currentPlaylist;

	private boolean changingConfig;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

    /**
     * Whether the track list is managed through Audio564847_PlaylistManager, decided by
     * Playlist.isExpandable from the track resources and kept across configuration changes.
     */
    private boolean playlistExpandable;

    /**
     * Set false in onCreate; when true, the first bind or adapter update plays track 0 and clears
     * it.
     */
    private boolean playFirstOnLoad;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can start
	 * the spinner once the menu is built.
	 */
	private boolean progressWhenReady;

	/**
	 * Switches for the context-menu entries; buildContextMenu and onContextItemSelected both test
	 * them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

    // We need to save these in case the configuration changes before the user clicks the OK button
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
     * dialog's description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog is dismissed; it is saved across recreation
     * and, in onCreate, sets the playlist load age to 0.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
	/**
	 * Track whose details dialog 3 is loading; saved as a Parcelable so the load can restart after
	 * recreation.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Task fetching track details; cancelled by onDestroy or by cancelling the progress dialog.
	 */
	AsyncTask loadTask;
	/**
	 * URL compared in isNewUrl: a live stream whose URL equals it skips the statistics request. It
	 * is volatile so a write from one thread is seen by reads on another.
	 */
	volatile String lastBadStatsUrl;

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row index waiting for a
	 * permission; -1 means nothing is pending.
	 */
	private int pendingType = -1;
    private int pendingIndex = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; played once when
	 * the service binds or the adapter updates, then reset.
	 */
	private int autoPlayIndex = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the controls, then reconciles playlists: an
		// empty service gets ours, and a matching one lends us its own instance so the list and
		// the service share one object. Any pending autoplay runs last, once a service exists to
		// play it.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist matchingPlaylist = audioService.getPlaylist();
				// The service receives our playlist with autostart turned off, so binding by
				// itself does not ask it to play.
				if (matchingPlaylist == null || matchingPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else {
					// Verify that references of the passed-in playlist and the service
					// playlist are in sync
					if (currentPlaylist.matches(matchingPlaylist)) {
						// Adopting the service's instance means cursor moves and shuffles made by
						// either side act on the same object; the adapter is pointed at it as
						// well.
						currentPlaylist = matchingPlaylist;

						audioService.startIndex = 0;
						audioService.setAutoStart(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter)adapter).setPlaylist(matchingPlaylist);
						}
					}
				}

				// If we set the current song to be played, do so now
				if (autoPlayIndex >= 0) {
					// autoPlayIndex takes priority over playFirstOnLoad, and both are cleared so
					// the play request is sent once.
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					playFirstOnLoad = false;
				}
				else {
					if (playFirstOnLoad) {
						playTrack(0);
						playFirstOnLoad = false;
					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			// Selects the shared "audio_cache.dat" store and then merges this screen's own cache
			// file into it, in that order.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio564847_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	private AudioCacheApi cacheApi;

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as those in
	 * showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private boolean blinkOn = false;

	/**
	 * Runnable given to BlinkTimer; each run shows or hides the current-time label and flips
	 * blinkOn, and stopBlink forces the label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Toggle the visibility of the current time, called from a timer
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second: each run updates the bar and label and reposts
	 * itself only while the service reports playing, so the loop ends on pause or stop.
	 * updatePlayerUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Timer-based position updates
					int position = audioService.getPosition();
					// -1 means the service has no position; the label then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private Toast toast = null;

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the parent screens, read from a resource array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio564847_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Inflates the control bar into its ViewStub, wires the buttons to onClick, restores saved
	 * dialog and title state, then either asks the playlist manager for the saved playlist or
	 * builds it from resources. recyclerView and layoutManager must exist before updateAdapter
	 * runs in the resource branch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio564847_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of replacing it.
			stub.setInflatedId(ViewStub.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Stop currently not displayed
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameKey == -1) {
			appNameKey = AppNameProvider.getDefaultId(this);
		}

		// True when an info dialog was open, or its details were still loading, when the state was
		// saved.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the launcher asked for no track.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnLoad = false;

		// While the manager is already loading or expanding, no second request is sent; only the
		// flags and the spinner are restored.
		if (!Audio564847_PlaylistManager.isLoadingOrExpanding(this)) {
			// We need to determine if the user can add, delete or edit the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio564847_track_types, R.array.Audio564847_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				Intent listIntent = null;

				// Copies up to one day old (86,400,000 ms) are accepted; with an info dialog
				// showing or pending the age passed is 0.
				long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? (TimeUnit.DAYS.toMillis(1)) : (0); // 1 day

				listIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.action.LOAD", null, this, Audio564847_PlaylistManager.class);
				listIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", "Audio564847_playlist.json");
				listIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

				// The answer comes back as a LOADED or NOT_LOADED broadcast handled by
				// PlaylistManagerReceiver.
				startService(listIntent);
			}
			else {
				// The playlist is not expandable - build it from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same playlist key as in expandPlaylist, so both ways of building the list
				// give it the same key.
				builder.playlistKey = "Audio564847/playlist_1005269_245788_564847";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio564847_track_files, R.array.Audio564847_track_titles,
						R.array.Audio564847_track_descriptions, R.array.Audio564847_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = this.getClass().getName();
				currentPlaylist = resourceBuilder.build();

				updateAdapter();
			}
		}
		else {
			// After a configuration change the restored flags are kept; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				// Use the default setting,
				// and the PlaylistManager will tell us if there really is a playlist

				// We need to determine if the user can add, delete or edit the playlist
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio564847_track_types, R.array.Audio564847_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restores the spinner if an expansion is still running.
			if (Audio564847_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyTheme(-1);
	}

	/**
	 * Sets mainColor and dimColor and tints the controls. With -1 the main color is the toolbar
	 * theme's text color, unchanged if the theme attribute is missing; dimColor is the theme's
	 * icon color derived from it. Play, pause, prev, next, title and times use the main color;
	 * shuffle and repeat start dim and are recolored by updateShuffleIcon and updateRepeatIcon.
	 */
	private void applyTheme(int color) {
		// Main color comes from the toolbar theme if -1, otherwise the passed-in color is used
		if (color == -1) {
			int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				mainColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, id));
			}
		}
		else {
			mainColor = color;
		}

		dimColor = mainColor;
		int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			dimColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, id), mainColor);
		}

		ImageView button = findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(mainColor);
		}

		text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(mainColor);
		}

		button = findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(mainColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		// A swatch color of -1 leaves the bar background alone, but the text color is applied
		// either way.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Apply the theme
		applyTheme(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player mode is read fresh on each start.
		playerType = PodcastPreferences.getPlayerMode(this);
		// One bind per start: bindRequested stays true until onStop, so repeated onStart calls do
		// not bind twice. The intent carries the START action and player type 0.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered once per start and unregistered in onStop, so broadcasts are
		// handled only between the two.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.broadcast.STATE_CHANGED");
			filter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.POSITION_CHANGED");
			filter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.TRACK_CHANGED");
			filter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the controls from the state known now; onServiceConnected redraws once the service
		// arrives.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Ads refresh on return only for screens using a managed playlist.
		if (playlistExpandable) {
			AdHelper.refresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll position and the playback cursor before the screen goes to the
		// background.
		savePosition();

		changingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Tears down in order: save the playlist unless the manager is already saving or expanding,
	 * cancel the cache pass, unbind, unregister the receivers, then drop cached views so the next
	 * start looks them up again.
	 */
	@Override
	protected void onStop() {
		// If necessary, unbind from the audio service
		super.onStop();


		// If we have a playlist manager, persist playlist to storage, but only if it's not already saving
		if (playlistExpandable) {
			if (!Audio564847_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// updatePlayerUi, setTrackTitle and the receiver look these up again when they are null.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
        // Turn off loading right away
		if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

		// Cleared before super.onDestroy, so code that checks them for null treats the service and
		// pending item as gone.
		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the activity is being recreated for a configuration change; onPause resets
		// it.
		changingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}



	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStatsUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
	 * manager is first seeded with an empty playlist carrying the key, modes and owner class,
	 * while the resource ids and file name travel in the intent. The outcome returns as
	 * PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		Intent listIntent = null;

		listIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio564847_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistKey = "Audio564847/playlist_1005269_245788_564847";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = this.getClass().getName();
		Audio564847_PlaylistManager.setCurrentPlaylist(builder.build());
		listIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564847_track_files);
		listIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564847_track_titles);
		listIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564847_track_descriptions);
		listIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564847_track_types);
		listIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", "Audio564847_playlist.json");
		listIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(listIntent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or points the existing one at currentPlaylist, restores the
	 * scroll position stored by savePosition, then runs any pending autoplay. Autoplay happens
	 * only when the service is stopped, or paused on another playlist; with autoPlayIndex 2 and
	 * the service paused on this same playlist nothing plays, but the request is still cleared.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio564847));
		}
		else {
			PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(currentPlaylist);
			}
		}

		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			// The default of 0 scrolls to the top on first run.
			int index = sharedPreferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (currentPlaylist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean isPlaylistEqual = currentPlaylist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistEqual)) {
					playTrack(autoPlayIndex);
				}

				autoPlayIndex = -1;
				playFirstOnLoad = false;
			}
			else {
				if (playFirstOnLoad) {
					boolean isPlaylistEqual = currentPlaylist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistEqual)) {
						playTrack(0);
					}
				}
				playFirstOnLoad = false;
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		Audio564847.getEventKey();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor to index, then, if the service is bound, hands it the playlist
	 * with autostart off and sends a play intent carrying the index. The adapter must return an
	 * item for the index or nothing is sent; without a service only the cursor moves.
	 */
	private void playTrack(int index) {
		// Starts the audio service if necessary and plays the selected song
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}

		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem selectedItem = null;
		if (listAdapter != null) {
			selectedItem = listAdapter.getItem(index);
		}
		if (selectedItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio564847.this, audioService.getClass());
			playIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", index);

			this.startService(playIntent);
			// Forces setTrackTitle to look the title view up again.
			titleView = null;

			// The play intent also serves as the bind intent when no binding exists yet.
			if (!serviceBound) {
				// If we haven't already bound to the service, do it here
				bindRequested = true;
				this.bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Named preference file holding the repeat and shuffle choices; the scroll position lives in
	 * the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.Torravel.LaguDidiKempotPopuler.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist and the icon, then persists it with a
	 * synchronous commit and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notificationMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save the preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (notificationMessage != null && notificationMessage.length() > 0) {
			this.showToast(notificationMessage);
		}
	}

	/**
	 * Shuffling is applied to the local playlist and then to the service's playlist, but the
	 * second shuffle is skipped when both already have the same order, as when they are one
	 * instance after onServiceConnected adopted the service's playlist. Turning shuffle off only
	 * changes the mode fields. The mode is saved under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String notificationMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needShuffle = currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true;

				if (needShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save the preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (notificationMessage != null && notificationMessage.length() > 0) {
			this.showToast(notificationMessage);
		}
	}

	/**
	 * Reads "PLAYLIST_MODE" with SEQUENTIAL as the default. getSharedPreferences does not return
	 * null, so the playlist and service fallbacks run only if it did; an unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			// Playlist first
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			}
			else {
				// Service
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getShuffleMode for "REPEAT_MODE", defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			// Playlist first
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			}
			else {
				// Service
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				}
				else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index, in the activity's private preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only when the refresh action is wanted; a spinner requested earlier
		// through showRefreshAction starts now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry for the current modes; any shuffle mode other than SEQUENTIAL
		// checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				int menuId = R.id.shuffle_mode_off;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				}
				else {
					menuId = R.id.shuffle_mode_on;
				}

				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int menuId = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					default:
						break;
				}

				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
			{
				// Scrolls only when the service is on this playlist and the playlist has a current
				// track; otherwise a toast says there is none.
				if (isPlayingCurrentPlaylist() && currentPlaylist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
			}
			break;

            case R.id.refresh:
			{
				// Stores the scroll position before the rebuild so updateAdapter can return to it.
				savePosition();

				expandPlaylist();

				Audio564847.getEventKey();
				this.getActivityTitleForAnalytics();

				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			case R.id.share:
			{
				// Share text prefers the service's now-playing text plus the current item's URL,
				// then the local current item, then a generic line with the app name. For
				// now-playing text "Song" and URL u the text is the listening_to format of "Song",
				// a space, then u.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += currentItem.url;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					text = this.getNowPlayingText(currentPlaylist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = this.getString(R.string.listening_to, AppNameProvider.getName(this, appNameKey));
				}

				Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				this.startActivity(shareIntent);
				handled = true;
			}
			break;

			case R.id.stop:
			{
				if (audioService != null) {
					// Stop is delegated to the service through its stop action.
					this.startService(new Intent(audioService.getStopAction(), null, Audio564847.this, audioService.getClass()));
				}
				handled = true;
			}
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only with a bound service whose playlist matches currentPlaylist; most controls check
	 * this before touching the service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null) {
			return false;
		}

		Playlist playlist = audioService.getPlaylist();

		return (currentPlaylist != null && currentPlaylist.matches(playlist));
	}

	/**
	 * Each entry's item id carries the row index and its group id selects the action in
	 * onContextItemSelected: 6 info, 1 ringtone (only on a device with phone hardware), 2
	 * notification, 3 alarm, 4 share.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int index) {
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(index)) {
			return;
		}

		AudioItem item = currentPlaylist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);

            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasPhone()) {
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are row indexes; -1 marks an entry that is not a row action and goes to the
		// superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
            case 6:
			{
				if (currentPlaylist != null) {
					final AudioItem selectedAudioItem = currentPlaylist.getItem(index);
					if (selectedAudioItem != null) {
						selectedAudioItem.type.isLive();

						// The details load starts in onPrepareDialog for dialog 3, which reads
						// pendingInfoItem.
						pendingInfoItem = selectedAudioItem;
						this.showDialog(3);
					}
				}
			}
			break;

			case 1:
			{
				// Check whether we may write the settings before writing to external storage
				if (ringtoneEnabled) {
					// Write-settings is checked first; checkWriteSettings sends the user to system
					// settings, and onActivityResult continues with checkStoragePermission.
					if (canWriteSettings()) {
						checkStoragePermission(1, index);
					}
					else {
						checkWriteSettings(1, index);
					}
				}
			}
			break;

			case 2:
			{
				// Check whether we may write the settings before writing to external storage
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, index);
					}
					else {
						checkWriteSettings(2, index);
					}
				}
			}
			break;

			case 3:
			{
				// Check whether we may write the settings before writing to external storage
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, index);
					}
					else {
						checkWriteSettings(3, index);
					}
				}
			}
			break;

			case 4:
			{
				// Share the selected song
				if (shareEnabled) {
					String text = "";
					android.content.Intent intent = null;

					if (currentPlaylist != null) {
						AudioItem selectedItem = currentPlaylist.getItem(index);
						if (selectedItem != null) {
							text = this.getNowPlayingText(selectedItem);

							if (text.length() == 0) {
								text = this.getString(R.string.listening_to, AppNameProvider.getName(this, appNameKey));
							}

							intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
			}
			break;

			// Downloads the track and plays it when done: the download gets a PendingIntent that
			// starts AudioService with a PLAY action for this index and playlist, itself carrying
			// a PendingIntent that reloads the saved playlist. A bound cache service takes the
			// call directly; otherwise a DOWNLOAD intent starts the service.
			case 11:
			{
				if (currentPlaylist != null) {
					AudioItem selectedItem = currentPlaylist.getItem(index);
					if (selectedItem != null) {
						if (selectedItem.isCacheable() && !selectedItem.type.isLive()) {
							PendingIntent pendingIntent = null;

							// Separate request codes from IdGenerator keep the two PendingIntents
							// distinct, so neither replaces the other.
							int intentId = IdGenerator.next();

							Playlist playlist = currentPlaylist;
							String title = selectedItem.title;

							Intent intent = new Intent("com.Torravel.LaguDidiKempotPopuler.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", index);
							intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio564847_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TITLE", title);
							}

							// Intent that reloads the playlist
							Intent serviceIntent = Audio564847_PlaylistManager.createLoadIntent(this, "Audio564847_playlist.json");
							intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
										IdGenerator.next(), serviceIntent, 0));

							pendingIntent = PendingIntent.getService(this, intentId, intent, 0);

							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(selectedItem.url, false, true, pendingIntent);
								}
								else {
									Intent cacheIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", selectedItem.url);
									cacheIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY_INTENT", pendingIntent);
									this.startService(cacheIntent);
								}

								Audio564847.getEventKey();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;

			case 12:
			{
				if (currentPlaylist != null) {
					AudioItem selectedItem = currentPlaylist.getItem(index);
					if (selectedItem != null) {
						// Live and non-cacheable tracks are skipped.
						if (selectedItem.isCacheable() && !selectedItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.url);
							}
							else {
								Intent cacheIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", selectedItem.url);
								cacheIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", false);
								this.startService(cacheIntent);
							}
						}
					}
				}
			}
			break;

			case 13:
			{
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem selectedItem = currentPlaylist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.url);
					}
				}
			}
			break;

			case 14:
			{
				playTrack(index);

				Audio564847.getEventKey();
				this.getActivityTitleForAnalytics();
			}
			break;

			case 15:
			{
				this.playTrack(index);

				Audio564847.getEventKey();
				this.getActivityTitleForAnalytics();
			}
			break;

			case 16:
			{
				if (audioService != null) {
					// Pause and stop (groups 16 and 17) act only when the service is on this
					// playlist and index is its current track.
					boolean potentiallyPlaying = (currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrent(index));

					if (potentiallyPlaying) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						this.startService(new Intent(audioService.getPauseAction(), null, Audio564847.this, audioService.getClass()));
					}
				}
			}
			break;

			case 17:
			{
				if (audioService != null) {
					boolean potentiallyPlaying = (currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrent(index));

					if (potentiallyPlaying) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						this.startService(new Intent(audioService.getStopAction(), null, Audio564847.this, audioService.getClass()));
					}
				}
			}
			break;

			case 18:
			{
				// Reset the play position of the selected item to zero
				if (audioService != null && currentPlaylist != null) {
					// Resetting seeks the service to 0 only for the audible current track; the
					// stored progress is cleared in the cache service in both cases, and the list
					// redraws if anything changed.
					boolean potentiallyAudible = (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrent(index));
					boolean needsUpdate = false;

					if (potentiallyAudible) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUrl(index), 0);
						}

						needsUpdate = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUrl(index), 0);
							needsUpdate = true;
						}
					}

					if (needsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19:
			{
				if (currentPlaylist != null) {
					AudioItem selectedItem = currentPlaylist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(selectedItem.url);
						}
						else {
							Intent cacheIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", selectedItem.url);
							this.startService(cacheIntent);
						}
					}
				}
			}
			break;

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Runs the ringtone action if storage writing is already granted; otherwise asks for it, first
	 * with an explanation dialog when the platform suggests one. The request code is the action
	 * type (1 to 3), so onRequestPermissionsResult maps it back, with pendingIndex supplying the
	 * row.
	 */
	private void checkStoragePermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first, then request the permission
				String msg = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int button) {
						switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
							{
								// Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(Audio564847.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingIndex = -1;
							}
							break;

							default:
							{
								pendingType = -1;
								pendingIndex = -1;
							}
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				showPermissionDialog(msg, listener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			switch (type) {
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

                default:
                    break;
            }

			// The action ran, so nothing is pending.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button argument; dismissing
	 * without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder factory = new AlertDialog.Builder(this);
		factory.setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

		AlertDialog dialog = factory.create();
		dialog.show();
	}

	// Callback with the request from calling requestPermissions(...)
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// grantResults is empty when the request was interrupted, so its length is checked first.
		// Pending state is cleared after any result.
		switch (requestCode) {
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

        pendingType = -1;
        pendingIndex = -1;
    }

	/**
	 * Records the pending action and asks the user to allow writing system settings; OK opens the
	 * system screen for this package with request code 50, and any other outcome clears the
	 * pending action.
	 */
	private void checkWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		{
			String msg = getString(R.string.write_settings_permission_request);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Send the user to the system settings screen
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Torravel.LaguDidiKempotPopuler"));
							startActivityForResult(intent, 50);
						}
						break;

						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingType = -1;
							pendingIndex = -1;
						}
						break;

						default:
						{
							pendingType = -1;
							pendingIndex = -1;
						}
						break;
					}
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingType = -1;
					pendingIndex = -1;
				}
			};

			showPermissionDialog(msg, listener, cancelListener);
		}
	}

	/**
	 * Below API level M the permission is granted at install, so there is nothing to check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Called with fetched details: clears the load state, then on the UI thread closes the
	 * progress dialog, builds the title and statistics text, resets the other fields and opens the
	 * info dialog. Statistics are used only when stats is neither null nor ListenerStats.empty();
	 * a song title from the stream goes under the item title after a blank line.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		loadTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					Audio564847.this.removeDialog(3);

					if (stats != null && stats != ListenerStats.empty()) {
						String crlf = System.getProperty("line.separator");

						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads offline, any other value online.
						trackInfoShoutcast = Audio564847.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
								+ Audio564847.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + crlf
								+ Audio564847.this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + crlf
								+ Audio564847.this.getString(R.string.metadata_max_listeners, stats.maxListeners) + crlf
								+ Audio564847.this.getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					Audio564847.this.showDialog(2);

					isNewUrl(item.url);
				}
			});
		}
    }

    /**
     * False for a null URL or one equal to lastBadStatsUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadStatsUrl);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while details
	 * load; showDialog creates each once, and onPrepareDialog refreshes them.
	 */
	@SuppressWarnings("deprecation")
    @Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;

		switch (id) {
			case 2: {
				// Create a new layout inflater so the resource can be used
				// as a dialog alert view
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			break;

			case 3: {
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;

				progDialog.setMessage(this.getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait stops the load and forgets the item, so a later
						// recreation does not restart it.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;

							pendingInfoItem = null;

							Audio564847.this.removeDialog(3);
						}
					}
				});
			}
			break;

			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
	}

	/**
	 * For dialog 2, fills each section from the trackInfo fields, hiding the heading, rule and
	 * text of any empty one. For dialog 3, starts the loader that suits pendingInfoItem; this runs
	 * each time the dialog is shown, so each showing starts a fresh load.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView content = trackInfoView.findViewById(R.id.title_text);
					if (content != null) {
						// An empty title falls back to the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            content.setText(trackInfoTitle);
                        }
						else {
							content.setText(Audio564847.this.getString(R.string.track_has_no_title));
                        }
                    }

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					content = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
					}
					else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					content = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
					}
					else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					content = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
					}
					else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					content = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
					}
					else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					content = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);

							final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posted so the saved offset is applied after the dialog has laid
								// out its text; it is only restored when a description is present.
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
                        }
					}
					else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
					}

                }
            }
			break;

			case 3: {
				if (pendingInfoItem != null) {
					final AudioItem selectedAudioItem = pendingInfoItem;

					// Live streams fetch listener statistics unless the URL matches
					// lastBadStatsUrl, in which case the dialog opens at once with empty
					// statistics. Other tracks read their details from an asset descriptor or from
					// the URL.
					if (selectedAudioItem.type.isLive()) {
						if (isNewUrl(selectedAudioItem.url)) {
							pendingInfoItem = selectedAudioItem;

							Audio564847StreamStatsCallback listener = new Audio564847StreamStatsCallback(this, selectedAudioItem);
							StreamInfoTask metadataTask = new StreamInfoTask(listener);
							loadTask = metadataTask;

							metadataTask.execute(new String[] { selectedAudioItem.url });
						}
						else {
                            showTrackInfo(selectedAudioItem, ListenerStats.empty());
                        }
					}
					else {
						pendingInfoItem = selectedAudioItem;

						Audio564847TrackInfoCallback listener = new Audio564847TrackInfoCallback(this, selectedAudioItem);

						if (selectedAudioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							loadTask = assetTask;
							try {
								String assetName = selectedAudioItem.url;

								// Assets inside a folder are opened by path; with folder "music"
								// and url "a.mp3" the name becomes "music/a.mp3".
								String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetName = assetFolder + "/" + assetName;
								}

								AssetFileDescriptor descriptor = getAssets().openFd(assetName);
								assetTask.execute(new AssetFileDescriptor[] { descriptor });
							}
							catch (IOException e) {
								// A missing asset clears the load state and posts
								// Audio564847EmptyTrackInfo for the item on the handler.
								e.printStackTrace();

								loadTask = null;
								pendingInfoItem = null;

								if (handler != null) {
									handler.post(new Audio564847EmptyTrackInfo(this, selectedAudioItem));
								}
							}
						}
						else {
							UrlInfoTask itemTask = new UrlInfoTask(listener);
							loadTask = itemTask;
							itemTask.execute(new String[]{selectedAudioItem.url});
						}
					}
				}
				else {
					// Without an item there is nothing to load, so the error runnable is posted
					// instead.
					if (handler != null) {
						handler.post(new Audio564847TrackInfoError(this));
					}
				}
			}
			break;
		}
	}

	/**
	 * Request 50 returns from the write-settings screen. canWriteSettings decides, not resultCode;
	 * when allowed, the saved action continues to the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					checkStoragePermission(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A device reporting PHONE_TYPE_NONE has no phone; a missing TelephonyManager is treated as
	 * having one.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}

		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;
		else {
			return true;
		}
	}

    /**
     * Validates before handing off to SetRingtoneService: external storage must be mounted, the
     * index valid and the track not live, and a ringtone also needs phone hardware. Each failure
     * shows a toast, most of them naming the sound type.
     */
    private void setAsRingtone(int index, int type) {
		// Check storage and start the set as ringtone service
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem item = null;
				if (currentPlaylist.isValidIndex(index)) {
					item = currentPlaylist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else {
						if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}

						// Start the service to set the sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds share text: the title, then album, artist and year in brackets, joined by commas and
	 * skipping blank ones, then the URL; without a title only the URL is used. Title "Song" with
	 * artist "B" and URL u gives "Song (B) u". The result is always passed through the
	 * listening_to format.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				text = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					text += " (";

					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}

						if (hasYear) {
							text += ", " + year;
						}
					}
					else {
						if (hasArtist) {
							text += artist;
							if (hasYear) {
								text += ", " + year;
							}
						}
						else {
							if (hasYear) {
								text += year;
							}
						}
					}

					text += ")";
				}

				if (item.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.url;
				}
			}
			else if (item.url != null && item.url.length() > 0) {
				text = item.url;
			}
		}

		return this.getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play resends the current playlist and its cursor index to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio564847.this, audioService.getClass());

					int index = 0;
					if (currentPlaylist != null) {
						index = currentPlaylist.getCurrentIndex();
					}
					playIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
					Audio564847.this.startService(playIntent);

					Audio564847.getEventKey();
					Audio564847.this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					this.startService(new Intent(audioService.getPauseAction(), null, Audio564847.this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, Audio564847.this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service while it plays this playlist; otherwise they
				// only move the local cursor and redraw, so the next Play starts from the new
				// track.
				if (isPlayingCurrentPlaylist()) {
					this.startService(new Intent(audioService.getPreviousAction(), null, Audio564847.this, audioService.getClass()));
				}
				else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					this.startService(new Intent(audioService.getNextAction(), null, Audio564847.this, audioService.getClass()));
				}
				else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each step with a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Without a refresh item yet, the request is remembered in progressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Redraws the control bar from the service. Without a service on this playlist the bar is
	 * disabled and zeroed with "no track"; otherwise the maximum is the duration, the title is
	 * replaced only when none is showing, positions of -1 show 0:00 and polling starts while
	 * playing. The seek listener is replaced on each call.
	 */
	private void updatePlayerUi() {
		// Looked up on every call because onStop clears seekBar.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayButtonVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(this.getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Keeps a title already shown, such as an error message, unless the view was
					// reset or it reads "no track".
					if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalMillis = audioService.getDuration();
					if (totalMillis != -1) {
						setTotalTime(TimeFormat.format(totalMillis));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int newPosition, boolean fromUser) {
						if (fromUser && audioService != null) {
							// User changed the progress
							if (isPlayingCurrentPlaylist()) {
								// Dragging while another playlist plays only moves the time label.
								audioService.seekTo(newPosition);
							}
							setCurrentTime(TimeFormat.format(newPosition));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				setPlayButtonVisible(audioService.isPlaying());
			}
		}
	}

	/**
	 * Passes currentPlaylist through the manager's static slot and asks it to save to the playlist
	 * file; PLAYLIST_SAVED or ERROR reports back.
	 */
	private void savePlaylist() {
		Intent listIntent = null;

		listIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564847.PlaylistManager.action.SAVE", null, this, Audio564847_PlaylistManager.class);
		listIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", "Audio564847_playlist.json");
		Audio564847_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		startService(listIntent);
	}

	// Brings the given playlist in line with the playlist of the audio service
	private void syncServicePlaylist(Playlist playlist) {
		// When the service holds a different instance, the new playlist must match it or nothing
		// changes. The cursor comes from the service's playlist, but if that slot does not hold
		// the item the service is on, the item is searched in the new playlist by identity, then
		// by URL; if the service's index is -1 and its item sits at position 2 of the reloaded
		// list, the cursor becomes 2. The playback state is copied and the service receives the
		// new playlist.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameInstance(currentPlaylist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = playlist.indexOf(serviceItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUrl(serviceItem.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The flag means playing: true hides play and shows pause, but only while the service is on
	 * this playlist; otherwise play is shown.
	 */
	private void setPlayButtonVisible(boolean visible) {
		boolean playing = visible && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only recolors the current drawable with the main color; the other modes reset the
	 * plain shuffle icon in the dim color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the dim repeat icon, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat icon,
	 * the last two ending in the main color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case OFF:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

					button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace the message rather than queuing new toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Views are looked up lazily and cached; when a view is missing these setters do nothing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so later comparisons with "no track"
	 * see the intended text.
	 */
	private void setTrackTitle(String status) {
		statusText = status;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
	    }

	    if (titleView != null) {
	    	titleView.setText(status);
	    }
	}

	/**
	 * Leaves the label visible after stopping, so a blink cannot end on its hidden phase.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
