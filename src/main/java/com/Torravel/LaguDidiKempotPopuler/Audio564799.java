/*
 * Runs one playlist screen. If its track arrays need expanding, it asks
 * Audio564799_PlaylistManager for a saved copy and starts an expansion when that copy is not
 * loaded; otherwise it builds the playlist at once, then lists it in a RecyclerView. Between
 * onStart and onStop it stays bound to AudioService and drives it with start intents. Two local
 * receivers feed it: AudioServiceReceiver redraws buttons, seek bar, times and title only while
 * the service plays this playlist, and PlaylistManagerReceiver swaps in a loaded or expanded
 * playlist and syncs it into the service. Shuffle and repeat modes live in a shared preferences
 * file and are copied into both the screen's playlist and the service's queue. Context-menu
 * actions set a track as ringtone, notification or alarm sound once the needed grants are given,
 * or open a track-info dialog that async tasks fill and that the saved state bundle restores.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.Manifest;
import android.app.Dialog;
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
import android.os.Build;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/*
 * A playlist screen: shows the tracks of its R.array.Audio564799_track_* arrays, plays them through
 * AudioService, and loads, expands and saves its playlist through Audio564799_PlaylistManager.
 * Its track-info callbacks are the classes Audio564799StreamStatsCallback, TrackInfoCallback, EmptyTrackInfo and
 * TrackInfoError.
 */
public class Audio564799 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemLongClickListener
{
	/**
	 * Key set on every playlist that newPlaylistBuilder makes; PLAYLIST_FILE is the file name the
	 * playlist manager is told to load from and save to.
	 */
	private static final String PLAYLIST_ID = "Audio564799/playlist_1005269_245788_564799";
	private static final String PLAYLIST_FILE = "Audio564799_playlist.json";
	/**
	 * Every manager action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.PLAYLIST_LOADED. The receiver's filter and its equals checks must build the very
	 * same strings.
	 */
	private static final String MANAGER_PREFIX = "com.Torravel.LaguDidiKempotPopuler.Audio564799.PlaylistManager.";
	/**
	 * Extra keys use this prefix plus a name, e.g. EXTRA_PREFIX + FILENAME. Unlike MANAGER_PREFIX,
	 * it has no screen-specific part.
	 */
	private static final String EXTRA_PREFIX = "com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.";
	
	// Receivers and connections
	private LocalBroadcastManager broadcastManager;
	/**
	 * Both receivers are registered in onStart and unregistered and set to null in onStop. The
	 * null checks in onStart stop a second registration.
	 */
	private AudioServiceReceiver stateReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set when the binder arrives and cleared only in onDestroy. It is null until the first
	 * connection, so most callers check it first.
	 */
	private AudioService audioService;
	/**
	 * On connect it first redraws the playback UI. It then reconciles the service's queue with
	 * this screen's playlist, starts any requested track and recolours the shuffle and repeat
	 * indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) 
		{
			// The binder is expected to be a ServiceBinder whose serviceReference holds the
			// AudioService instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			refreshPlaybackUi();
			
			// Update the UI for paused playback
			if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				blinkTimer.start();
			
			// The queue is handed over only when the service has none. It is adopted when it
			// matches. When the service plays some other playlist it is left alone until the user
			// picks a track here.
			if (playlist != null && audioService != null)
			{
				final Playlist queue = audioService.getPlaylist();
				
				if (queue == null || queue.size() == 0)
				{
					// Hand our playlist to the service when its queue is empty
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else
				if (playlist.matches(queue))
				{
					// We are in sync 
					playlist = queue;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(queue);
				}
				
				// autoPlayIndex comes from the AutoPlayTrack intent extra. It is set back to -1
				// after one use, so a later reconnect does not restart the track.
				if (autoPlayIndex >= 0)
				{
					// Start playing the requested track
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
				}
			}
			
			// Set the shuffle and repeat icons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName className) 
		{
			// Only the flag is cleared here; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Label resource id from AppNameProvider, used by share() when there is no track text to send.
	 */
	private int appNameId;
	/**
	 * Foreground colours of the control bar, reassigned by applyToolbarTheme. toolbarIconColor is
	 * the colour ThemeUtils.getIconColor gives for it; the shuffle and repeat indicators use it in
	 * their off state.
	 */
	private int toolbarColor = -0x20000001;
	private int toolbarIconColor = -0x20000001;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Data and state
	private Playlist playlist;
	/**
	 * Whether the track arrays need the playlist manager. It decides whether the playlist is
	 * loaded, saved and refreshed through the manager or built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text given to setTrackTitle, kept across recreation. Several places compare it with the
	 * no_track string to decide whether to overwrite or blank the title.
	 */
	private String statusText;
	/**
	 * serviceBinding is set when bindService is called and cleared only in onStop. Together with
	 * serviceBound it stops onStart from binding a second time.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Track index to start once both the playlist and the service exist; -1 means none. Whichever
	 * of refreshAdapter and onServiceConnected sees both first uses it.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is true only for expandable playlists
	 * and is kept across recreation.
	 */
	private boolean needRefreshAction;
	
	// Permissions for ringtone/notification/alarm
	private int pendingPermissionType = -1;
	/**
	 * Group id (1 ringtone, 2 notification, 3 alarm) and track position of a set-as request
	 * waiting for a grant. Both are -1 when nothing is pending.
	 */
	private int pendingPermissionTrack = -1;
	
	// UI references
	private SeekBar seekBar;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The menu's refresh item, kept so the spinner can be expanded or collapsed later. It is null
	 * when the menu has no refresh item.
	 */
	private MenuItem refreshItem;
	private boolean timeBlinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the elapsed-time view between visible and invisible, so the time flashes
	 * while paused. resetBlink stops it and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
	{
		@Override
		public void run() 
		{
			if (timeCurrentView != null) 
			{
				timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	
	/**
	 * Created on first use and reused, its text replaced by each showToast call.
	 */
	private Toast toast = null;
	
	// Track info dialog: the fields its track-info callbacks fill
	boolean trackInfoReady;
	/**
	 * Scroll offset of the track-info dialog. It is saved with the state and reapplied after the
	 * dialog's fields are filled, so a recreated dialog opens at the same place.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoUrl;
	/**
	 * Track whose info is being fetched while progress dialog 3 shows. It is parcelled into the
	 * saved state so a recreated screen knows which track it was.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task; it is cancelled in onDestroy or when the progress dialog is
	 * cancelled.
	 */
	AsyncTask pendingTask;
	/**
	 * isNewUrl compares a live stream's url with this one. A match skips the stats request and
	 * shows the track without stats; the value is kept across recreation.
	 */
	volatile String lastBadStatsUrl;
	
	/**
	 * Static, so all instances of this screen share one cached answer and the parent class lookup
	 * happens only once.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	
	@Override
	protected boolean isParentReachable() 
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() 
	{
		// The first entry is the class that Up navigation in the base opens.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void setContentView() 
	{ 
		setContentView(R.layout.audio_main); 
	}
	
	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Audio564799_activity_title); 
	}
	
	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Audio";
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		// The base's onCreate has already set the layout and installed the toolbar, so views can
		// be looked up from here on.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio564799_activity_title);
		
		// The controls layout is inflated into the stub. With NO_ID as the inflated id, the
		// inflated view keeps the id from its own layout instead of taking one from the stub.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		
		// The six control buttons share this activity as click listener; onClick dispatches on the
		// view id. Buttons missing from the layout are skipped.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
		{
			View button = findViewById(id);
			if (button != null)
				button.setOnClickListener(this);
		}
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		appNameId = AppNameProvider.getDefaultId(this);
		
		// True when the info dialog was showing or info was being fetched. It then sets the saved
		// playlist's maximum age below to 0.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			// These keys must match the ones written in onSaveInstanceState; missing keys read as
			// false, null or the given default.
			trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = trackInfoReady || pendingItem != null;
			
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoComment = savedInstanceState.getString("TrackInfoShoutcast");
			infoUrl = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// AutoPlayTrack asks for a track index to start at once; it is -1 when the extra is
		// absent.
		if (getIntent() != null)
			autoPlayIndex = getIntent().getIntExtra("AutoPlayTrack", -1);
		
		// While the manager is idle, expandable tracks are requested from it and others are built
		// at once. While it is busy, this screen waits for its broadcast instead of starting a
		// second job.
		if (!Audio564799_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio564799_track_types, R.array.Audio564799_track_files);
			
			if (playlistExpandable)
			{
				// Use the playlist manager to load or expand the playlist
				needRefreshAction = true;
				
				// Accept a saved playlist up to one day old, unless track info is being restored
				long maxAgeMillis = !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				
				final Intent loadIntent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Audio564799_PlaylistManager.class);
				loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
				loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
			}
			else
			{
				// Non-expandable tracks are built synchronously, so the adapter can be filled
				// right away.
				final Playlist.PlaylistBuilder builder = newPlaylistBuilder();
				builder.addTracks(this, R.array.Audio564799_track_files, R.array.Audio564799_track_titles, R.array.Audio564799_track_descriptions, R.array.Audio564799_track_types);
				playlist = builder.build();
				
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are computed here. On recreation the values restored from
			// the bundle are kept.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio564799_track_types, R.array.Audio564799_track_files);
			
			// Handle current refresh state
			if (Audio564799_PlaylistManager.isExpanding(this))
				updateRefreshState();
		}
		
		// Handle the volume buttons 
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Ad block 
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
		
		// -1 passes no palette colour, so the control colours come from the toolbar theme until
		// onToolbarSwatchReady supplies a background.
		applyToolbarTheme(-1);
	}
	
	/**
	 * Each playlist built here carries the screen's key, the AUTOMATIC source, the stored shuffle
	 * and repeat modes, and this class's name as owner.
	 */
	private Playlist.PlaylistBuilder newPlaylistBuilder()
	{
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistKey = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		return builder;
	}
	
	/**
	 * A colour other than -1 becomes the foreground colour. With -1 the toolbar theme's text
	 * colour is used, or the old value stays when there is no toolbar theme. The shuffle and
	 * repeat indicators get the derived icon colour; the other buttons and the three texts get the
	 * foreground colour.
	 */
	private void applyToolbarTheme(final int newColor)
	{
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (newColor != -1)
		{
			// Use the palette's color
			toolbarColor = newColor;
		}
		else
		if (toolbarTheme != 0)
		{
			// Use the toolbar theme's text color
			toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
		}
		
		// Without a toolbar theme both colours are equal, so the on and off states of shuffle and
		// repeat look the same.
		toolbarIconColor = toolbarTheme != 0
			? ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarColor)
			: toolbarColor;
		
		// Apply the foreground colors
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
		{
			ImageView image = findViewById(id);
			if (image != null)
				image.setColorFilter(id == R.id.indicator_shuffle || id == R.id.indicator_repeat ? toolbarIconColor : toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total })
		{
			TextView textView = findViewById(id);
			if (textView != null)
				textView.setTextColor(toolbarColor);
		}
	}
	
	/**
	 * The base calls this with the theme's colorPrimary as background and -1 as foreground. The
	 * bar then takes colorPrimary, and applyToolbarTheme falls back to the theme's colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch, int dominantSwatch) 
	{
		if (vibrantSwatch != -1)
		{
			// Apply the background color
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(vibrantSwatch);
		}
		
		applyToolbarTheme(dominantSwatch);
	}
	
	@Override
	protected void onStart() 
	{
		// The bind is asked for with BIND_AUTO_CREATE through a START intent. The service arrives
		// later in audioServiceConnection, so refreshPlaybackUi at the end may still see no
		// service and show the idle state.
		super.onStart();
		
		// Bind to audio service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent startIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (stateReceiver == null)
		{
			// Both filters are registered on LocalBroadcastManager, so they receive only
			// broadcasts sent inside this process.
			final IntentFilter stateFilter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(stateReceiver, stateFilter);
		}
		
		if (playlistReceiver == null)
		{
			final IntentFilter playlistFilter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		
		// Redraws from whatever service reference is held. Without one, it shows the stopped state
		// until onServiceConnected redraws.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		
		// Refresh ads
		if (playlistExpandable)
			AdHelper.refresh();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Storing the scroll position on every pause lets refreshAdapter scroll back to it when
		// the list is filled again.
		savePreferences();
	}
	
	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
		
		// Runs after the base's delay; onCreate has already asked for an ad once.
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override 
	protected void onStop() 
	{
		super.onStop();
		
		// Save the playlist unless the playlist manager is already saving or expanding it
		if (playlistExpandable && !Audio564799_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		// Unbind from audio service
		if (serviceBound || serviceBinding)
		{
			// Unbinding also covers a bind that is still pending. Both flags are reset so the next
			// onStart binds afresh.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Unregister receivers
		if (stateReceiver != null)
		{
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clear references
		trackTitleView = null;
		// With seekBar null, POSITION_CHANGED broadcasts are ignored until refreshPlaybackUi finds
		// the view again. Clearing trackTitleView forces setTrackTitle to look it up anew.
		seekBar = null;
		
		// Also clears startProgressWhenReady, so the spinner is not restarted when the menu is
		// built again.
		stopRefreshAnimation();
	}
	
	@Override 
	protected void onDestroy() 
	{
		// Stop the task that gets info about tracks
		if (pendingTask != null) 
		{
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a task that
			// reports in onPostExecute, as AssetInfoTask does, does not call back.
			pendingTask.cancel(true);
			pendingTask = null;			
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) 
	{
		// pendingItem is written only when set, so a restore reads null for it when no fetch was
		// running.
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadStatsUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoReady);
		// The live offset is read only while the dialog is showing. Otherwise no offset is saved,
		// and onCreate falls back to 0.
		if (trackInfoReady && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoComment);
		outState.putString("TrackInfoDescription", infoUrl);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * The manager gets a fresh unexpanded playlist through its static setter and the four array
	 * ids, the file name and SAVE_AFTER_EXPANDING through extras. The outcome comes back later as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		// Launch or relaunch the playlist manager
		final Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, getApplicationContext(), Audio564799_PlaylistManager.class);
		Audio564799_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
		
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio564799_track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio564799_track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio564799_track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio564799_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Starts the spinner now, or once the menu has been built.
		updateRefreshState();
	}
	
	/**
	 * The adapter is created once and afterwards only given the new playlist. The list then
	 * scrolls to the position savePreferences stored, 0 by default.
	 */
	private void refreshAdapter() 
	{  
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio564799));
		else
			adapter.setPlaylist(playlist);
		
		layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
		
		// A requested track is started only when the service is stopped, or is paused on another
		// playlist; otherwise whatever the service plays is left alone. In both cases the request
		// is used up.
		if (playlist != null && audioService != null && autoPlayIndex >= 0)
		{
			if (audioService.isStopped() || !playlist.matches(audioService.getPlaylist()) && audioService.isPaused())
				playTrack(autoPlayIndex);
			
			autoPlayIndex = -1;
		}
	}
	
	// Interface PlaylistAdapter.OnItemClickListener
	
	@Override
	public final void onItemClick(int position) 
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0)
			playTrack(position);
	}
	
	/**
	 * The playlist's current index is set even when the service is not connected. With a service,
	 * the playlist is handed to it and a play intent carries the index in TRACK_INDEX.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			
			// Start playing the track immediately
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Force trackTitleView to be recreated
			trackTitleView = null;
			
			// When not yet bound, the same play intent serves as the bind intent, and
			// onServiceConnected redraws the UI later.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * The shuffle and repeat modes live in this named file. getPreferences holds only the list
	 * position.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.Torravel.LaguDidiKempotPopuler.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Updates the service, this playlist, the icon and the stored preference, so the mode outlasts
	 * the screen. A null message shows no toast; the menu items pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) 
	{
		if (audioService != null)
			audioService.setRepeatMode(newRepeatMode);
		if (playlist != null)
			playlist.repeatMode = newRepeatMode;
		
		updateRepeatIcon(newRepeatMode);
		getModePreferences().edit().putString("REPEAT_MODE", newRepeatMode.name()).commit();
		showToast(message);
	}
	
	/**
	 * Turning shuffle on reshuffles this playlist and the service's queue, unless
	 * queue.hasSameOrder(playlist) holds. Turning it off only changes the mode fields; the current
	 * order stays.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) 
	{
		if (playlist != null) 
		{
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		final Playlist queue = audioService != null ? audioService.getPlaylist() : null;
		if (queue != null)
		{
			queue.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !queue.hasSameOrder(playlist)))
				queue.shuffle();
		}
		
		updateShuffleIcon(newShuffleMode);
		getModePreferences().edit().putString("PLAYLIST_MODE", newShuffleMode.name()).commit();
		showToast(message);
	}
	
	private Playlist.RepeatMode getRepeatMode() 
	{ 
		// valueOf throws IllegalArgumentException if a stored name matches no constant. With
		// nothing stored, the mode is OFF.
		return Playlist.RepeatMode.valueOf(getModePreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	
	private Playlist.ShuffleMode getShuffleMode() 
	{ 
		// Stored under PLAYLIST_MODE, with SEQUENTIAL when nothing is stored.
		return Playlist.ShuffleMode.valueOf(getModePreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}
	
	private void savePreferences()
	{
		// Remember the topmost visible item
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
		// example with an empty list; that is stored as 0.
		getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", position == -1 ? 0 : position).commit();
	}
	
	/**
	 * Runs on every rebuild of the menu. The refresh item is kept only when needRefreshAction is
	 * set, and a spinner asked for earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) 
	{
		// Inflate the options menu from audio_list_options_menu.xml
		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		
		// Always display the share option as an action
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null)
		{
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		
		// Based on the value of needRefreshAction, display the refresh action
		// or remove it from the options menu
		if (needRefreshAction)
		{
			// Remember the item to update
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				updateRefreshState();
		} 
		else 
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(mi, menu, false);
	}
	
	/**
	 * Ticks the submenu items that match the stored modes each time the menu opens, so changes
	 * made with the indicator buttons show there too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle mode 
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null && menuItem.getSubMenu() != null)
		{
			menuItem = menuItem.getSubMenu().findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
				? R.id.shuffle_mode_off
				: R.id.shuffle_mode_on);
			if (menuItem != null)
				menuItem.setChecked(true);
		}
		
		// Repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null && menuItem.getSubMenu() != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			switch (getRepeatMode())
			{
			case ONE_TRACK:
				menuItem = subMenu.findItem(R.id.repeat_mode_single);
				break;
			case ALL_TRACKS:
				menuItem = subMenu.findItem(R.id.repeat_mode_all);
				break;
			default:
				menuItem = subMenu.findItem(R.id.repeat_mode_off);
			}
			
			if (menuItem != null)
				menuItem.setChecked(true);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) 
	{
		boolean handled = true;
		
		switch (item.getItemId()) 
		{
			case R.id.refresh:
				// The scroll position is stored before the expansion replaces the list, so
				// refreshAdapter can scroll back to it.
				savePreferences();
				expandPlaylist();
				break;
			
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			
			case R.id.goto_current_track:
				if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1)
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// handled is false, so the call still goes on to the base implementation after the
				// mode is stored.
				handled = false;
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			
			case R.id.repeat_mode_all:
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
				// Without a playlist the repeat choice is not stored and is passed to the base;
				// shuffle, by contrast, is stored even then.
				handled = playlist != null;
				if (handled)
					setRepeatMode(item.getItemId() == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
						: item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
						: Playlist.RepeatMode.OFF, null);
				break;
			
			case R.id.share:
			{
				// Uses the service's now-playing text when it has a track; the text is skipped if
				// it reads no_track. It is put into listening_to, then a space and the current
				// item's url. Otherwise the playlist's current item is described. An empty result
				// is replaced in share().
				String shareText = "";
				
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, trackName);
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.url;
					}
				}
				else
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}
				
				share(shareText);
				break;
			}
			
			default:
				handled = false;
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	private void share(String text)
	{
		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// An empty text is replaced by listening_to with the app's name from AppNameProvider.
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text.length() != 0 ? text : getString(R.string.listening_to, AppNameProvider.getName(this, appNameId)));
		startActivity(sharingIntent);
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// Most UI updates depend on this. If another screen's playlist is playing, this screen
		// shows no track and its receiver ignores service broadcasts.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	// Interface PlaylistAdapter.OnItemLongClickListener
	
	@Override
	public final void buildContextMenu(ContextMenu menu, int position)
	{
		// The group id picks the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share).
		// The item id carries the track position that onContextItemSelected reads back.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		
		menu.setHeaderTitle(playlist.getItem(position).title);
		menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		
		// Ringtones are only offered on devices with a phone
		if (hasPhone())
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int selectedTrack = item.getItemId();
		// Items from buildContextMenu carry valid positions and so never -1. An id of -1 is passed
		// on to the base.
		if (selectedTrack == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId())
		{
		// Track info
		case 6:
			if (playlist != null && playlist.getItem(selectedTrack) != null)
			{
				pendingItem = playlist.getItem(selectedTrack);
				// showDialog(3) opens the progress dialog; onPrepareDialog then starts the info
				// task for pendingItem.
				showDialog(3);
			}
			break;
		
		// Set as ringtone, notification or alarm
		case 1:
		case 2:
		case 3:
			// Writing system settings needs a grant first; once given, the storage permission is
			// checked or requested before the sound is set.
			if (canWriteSettings())
				requestPermissionAndSet(item.getGroupId(), selectedTrack);
			else
				requestWriteSettingsAndSet(item.getGroupId(), selectedTrack);
			break;
		
		// Share
		case 4:
			if (playlist == null)
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			else
			if (playlist.getItem(selectedTrack) == null)
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			else
				share(getNowPlayingText(playlist.getItem(selectedTrack)));
			break;
		
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	private static int getRingtoneType(int menuItem)
	{
		// Group 1 gives the ringtone type and 2 the notification type; 3 and any other value give
		// the alarm type.
		switch (menuItem)
		{
		case 1:
			return RingtoneManager.TYPE_RINGTONE;
		case 2:
			return RingtoneManager.TYPE_NOTIFICATION;
		default:
			return RingtoneManager.TYPE_ALARM;
		}
	}
	
	private void requestPermissionAndSet(final int menuItem, int track)
	{
		// The group id doubles as the permission request code (1 to 3), which
		// onRequestPermissionsResult maps back to the ringtone type. The track waits in
		// pendingPermissionTrack for that callback.
		pendingPermissionType = menuItem;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			setAsRingtone(track, getRingtoneType(menuItem));
			clearPendingPermission();
		}
		else
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			// Explain first, then show the permission request
			showConfirmDialog(getString(R.string.file_save_permission_request), new Runnable()
			{
				@Override
				public final void run()
				{
					ActivityCompat.requestPermissions(Audio564799.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
				}
			});
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, menuItem);
		}
	}
	
	private void clearPendingPermission()
	{
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	// Asks the question; OK runs onConfirm, Cancel or Back drops the pending request
	private void showConfirmDialog(final String question, final Runnable onConfirm)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which) 
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
					onConfirm.run();
				else
					clearPendingPermission();
			}
		};
		
		new AlertDialog.Builder(this)
			.setMessage(question)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					clearPendingPermission();
				}
			})
			.create()
			.show(); 
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		// Codes 1 to 3 are this screen's set-as requests. The pending request is cleared
		// afterwards whatever the result, for other codes too.
		if (requestCode >= 1 && requestCode <= 3)
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				setAsRingtone(pendingPermissionTrack, getRingtoneType(requestCode));
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		clearPendingPermission();
	}
	
	private void requestWriteSettingsAndSet(final int menuItem, int track)
	{
		pendingPermissionType = menuItem;
		pendingPermissionTrack = track;
		
		// OK opens the system write-settings screen for this package with request code 50;
		// onActivityResult continues the request when the user returns.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new Runnable()
		{
			@Override
			public final void run()
			{
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.Torravel.LaguDidiKempotPopuler"));
				startActivityForResult(intent, 50);
			}
		});
	}
	
	private boolean canWriteSettings()
	{
		// Before Android M there is no separate write-settings grant, so this is true there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returned from the write settings screen
		if (requestCode == 50)
		{
			// Continues only if the grant was given and a pending request is still recorded;
			// otherwise the request is dropped.
			if (canWriteSettings() && pendingPermissionType != -1 && pendingPermissionTrack != -1)
				requestPermissionAndSet(pendingPermissionType, pendingPermissionTrack);
			else
				clearPendingPermission();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		pendingTask = null;
		pendingItem = null;
		// The dialog work is posted to the handler, so it runs on the UI thread whichever thread
		// calls showTrackInfo. It closes the progress dialog, fills the fields for dialog 2 and
		// shows it.
		handler.post(new Runnable()
		{
			@Override
			public final void run() 
			{
				removeDialog(3);
				
				infoTitle = item.title;
				infoComment = "";
				// ListenerStats.empty() is compared by reference; that instance means no stats,
				// and the comment field stays empty.
				if (stats != null && stats != ListenerStats.empty())
				{
					String newline = System.getProperty("line.separator");
					// With a song title, the dialog title becomes the item title, a blank line,
					// then the song title.
					if (stats.getSongTitle().length() > 0)
						infoTitle = item.title + newline + newline + stats.getSongTitle();
					// A nonzero status reads as online. The block then adds current and unique
					// listeners, peak, maximum and bitrate, one per line.
					infoComment = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
					infoComment += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline;
					infoComment += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline;
					infoComment += getString(R.string.metadata_max_listeners, stats.maxListeners) + newline;
					infoComment += getString(R.string.metadata_bitrate, stats.bitrate);
				}
				
				// Artist, album and year are cleared, so showInfoField hides their rows; the
				// item's url fills the description field.
				infoArtist = "";
				infoAlbum = "";
				infoYear = "";
				infoUrl = item.url;
				trackInfoScrollY = 0;
				trackInfoReady = true;
				showDialog(2);
			}
		});
	}
	
	// True for a stream whose stats did not fail last time
	private boolean isNewUrl(String url)
	{
		// A null url counts as not new, so such a stream is shown without a stats request.
		return url != null && !url.equals(lastBadStatsUrl);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
		// Track info
		case 2:
			// The view is inflated fresh each time the dialog is created, and kept so
			// onPrepareDialog and onSaveInstanceState can reach its fields and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this) 
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which) 
					{
						// OK or Back mark the info as closed, so onSaveInstanceState records it as
						// not showing.
						trackInfoReady = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						trackInfoReady = false;
					}
				})
				.create();
		
		// Getting track info
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info)); 
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the spinner stops a running task, and removes dialog 3 so the
					// next request builds it anew.
					if (pendingTask != null) 
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		// Runs before each showing of a managed dialog. For dialog 3 it is what starts the info
		// fetch for pendingItem.
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			if (trackInfoReady && trackInfoView != null)
			{
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
				
				showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
				showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
				showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
				showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
				// The stored offset is applied only when the description row is shown. It is
				// posted so it runs after the new text has been laid out.
				if (showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, infoUrl))
				{
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable() 
						{ 
							@Override
							public final void run() 
							{ 
								scrollView.scrollTo(0, trackInfoScrollY); 
							} 
						});
					}
				}
			}
		}
		else
		if (id == 3)
		{
			AudioItem item = pendingItem;
			if (item == null)
			{
				// With no item the error callback is posted. Live streams ask for listener stats
				// unless their url failed before; files read their tags from the assets or from
				// the url.
				handler.post(new Audio564799TrackInfoError(this));
			}
			else
			if (item.type.isLive())
			{
				if (isNewUrl(item.url))
				{
					StreamInfoTask streamTask = new StreamInfoTask(new Audio564799StreamStatsCallback(this, item));
					pendingTask = streamTask;
					streamTask.execute(new String[] { item.url });
				}
				else
				{
					// Its stats failed last time: show the track without them
					showTrackInfo(item, ListenerStats.empty());
				}
			}
			else
			{
				// Start async task to retrieve the track's tags
				Audio564799TrackInfoCallback callback = new Audio564799TrackInfoCallback(this, item);
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					pendingTask = assetTask;
					
					try 
					{
						String filepath = item.url;
						// Assets inside a playlist folder are opened as folder/url; e.g. folder
						// songs and url a.mp3 give songs/a.mp3.
						if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							filepath = playlist.folder + "/" + item.url;
						
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor. The catch then shows the item without tags.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filepath) });
					}
					catch (IOException e)
					{
						pendingTask = null;
						pendingItem = null;
						handler.post(new Audio564799EmptyTrackInfo(this, item));
					}
				}
				else
				{
					UrlInfoTask urlTask = new UrlInfoTask(callback);
					pendingTask = urlTask;
					urlTask.execute(new String[] { item.url }); 
				}
			}
		}
	}
	
	// Shows a track-info field with its heading and line when it has a value, hides them when not
	private boolean showInfoField(int headingId, int lineId, int textId, String value)
	{
		// Null and empty both count as no value. The return value tells onPrepareDialog whether
		// the field is shown, which decides on the scroll.
		boolean shown = value != null && value.length() > 0;
		for (int viewId : new int[] { headingId, lineId, textId })
		{
			View view = trackInfoView.findViewById(viewId);
			if (view != null)
				view.setVisibility(shown ? View.VISIBLE : View.GONE);
		}
		
		TextView textView = trackInfoView.findViewById(textId);
		if (shown && textView != null)
			textView.setText(value);
		return shown;
	}
	
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules ringtones out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void setAsRingtone(int index, int ringtoneType)
	{
		// The checks run in order: storage mounted, a playlist, a valid item, not a live stream,
		// and a phone for ringtones. The first failure shows a toast; otherwise SetRingtoneService
		// gets the item, the folder and the type.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		final AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (selectedItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
		if (selectedItem.type.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else
		if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
		else
		{
			final Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_ITEM", selectedItem);
			intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
	}
	
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			return getString(R.string.alarm_sound);
		}
	}
	
	// "Listening to" the item's title, with its artist, album and year in brackets, then its url if it is a web file
	private String getNowPlayingText(AudioItem item)
	{
		String result = "";
		
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String details = "";
				// Joins the non-empty values with commas; e.g. artist A, no album and year 1999
				// give A, 1999, so the text becomes T (A, 1999) before any url.
				for (String value : new String[] { item.artist, item.album, item.year })
				{
					if (value != null && value.length() > 0)
						details += (details.length() > 0 ? ", " : "") + value;
				}
				
				result = item.title;
				if (details.length() > 0)
					result += " (" + details + ")";
				if (item.hasUrl())
					result += " " + item.url;
			}
			else
			if (item.url != null)
			{
				result = item.url;
			}
		}
		
		return getString(R.string.listening_to, result);
	}
	
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always hands this playlist to the service and asks for its current index,
				// or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else
		if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else
		if (id == R.id.prev || id == R.id.next)
		{
			// Prev and next go to the service only while it plays this playlist. Otherwise they
			// move the list's current index and redraw, without starting playback.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			if (playlist != null)
			{
				if (id == R.id.prev)
					playlist.previous();
				else
					playlist.next(Playlist.AdvanceMode.MANUAL);
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else
		if (id == R.id.indicator_repeat)
		{
			// Cycle through off, one track and all tracks
			switch (getRepeatMode())
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}
	
	/**
	 * Each state maps to a redraw. Preparing shows the new title at 0:00, Stopped resets the time
	 * and blanks a leftover title, Playing redraws from the service, and Paused makes the time
	 * flash. The list is redrawn after each.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Bail if service is playing something else
			if (!isPlayingThisPlaylist()) 
				return;
			
			String action = intent.getAction();
			if ("com.Torravel.LaguDidiKempotPopuler.broadcast.STATE_CHANGED".equals(action))
			{
				// A missing or unknown STATE extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.STATE")))
				{
				case Preparing:
					setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				
				case Stopped:
					// seekBar may have been set to null in onStop, so it is looked up again here.
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					resetBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetBlink();
					break;
				
				case Paused:
					updatePlayPauseButtons(false);
					
					// Make the playback time flash
					blinkTimer.start();
					break;
				}
				
				// Refresh the list
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			else
			if ("com.Torravel.LaguDidiKempotPopuler.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seek bar and elapsed time
				if (seekBar != null)
				{
					// Positions are ignored while seekBar is null, that is before
					// refreshPlaybackUi has found it.
					int position = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else
			if ("com.Torravel.LaguDidiKempotPopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A text that arrives while stopped is blanked,
				// unless the title currently reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				if (audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				
				setTrackTitle(nowPlayingText);
			}
			else
			if ("com.Torravel.LaguDidiKempotPopuler.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	// Hands the new playlist to the audio service, keeping its current track when the queue matches
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;
		
		Playlist queue = audioService.getPlaylist();
		if (queue != null)
		{
			Playlist.prepare();
			
			// If the service's queue is a different object from the old playlist, the new one
			// replaces it only when the two match. Its current track comes from the queue's index
			// if that still points at the service's item; otherwise it is looked up by the item,
			// then by url.
			if (!queue.isSameInstance(playlist))
			{
				if (!queue.matches(newPlaylist))
					return;
				
				int currentIndex = queue.getCurrentIndex();
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentIndex == -1 || !AudioItem.areSame(queue.getItem(currentIndex), currentItem))
				{
					currentIndex = -1;
					if (currentItem != null)
					{
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1)
							currentIndex = newPlaylist.indexOfUrl(currentItem.url);
					}
				}
				
				if (newPlaylist.isValidIndex(currentIndex))
					newPlaylist.setCurrentIndex(currentIndex);
			}
			
			// Update playback states to match
			newPlaylist.playbackState = audioService.getState();
		}
		
		// Commit the changes
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}
	
	// Takes the manager's playlist, with the remembered shuffle and repeat modes; false when it has none
	private boolean takeManagerPlaylist()
	{
		Playlist newPlaylist = Audio564799_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist == null)
			return false;
		
		playlist = newPlaylist;
		// The stored modes override whatever the manager's playlist carried.
		playlist.repeatMode = getRepeatMode();
		playlist.shuffleMode = getShuffleMode();
		syncServicePlaylist(playlist);
		refreshAdapter();
		
		// Force the icons to be drawn again
		updateShuffleIcon(playlist.shuffleMode);
		updateRepeatIcon(playlist.repeatMode);
		return true;
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// LOADED adopts the saved copy and saves it again. NOT_LOADED starts an expansion,
			// EXPANDED adopts the result and stops the spinner, and ERROR stops the spinner only
			// for ERROR_EXPANDING.
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action))
			{
				if (takeManagerPlaylist())
				{
					savePlaylist();
					refreshPlaybackUi();
					
					// Update the UI for paused playback
					if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						blinkTimer.start();
				}
			} 
			else
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				expandPlaylist();
			} 
			else
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				takeManagerPlaylist();
				stopRefreshAnimation();
			}
			else
			if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action))
			{
				if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS")))
					stopRefreshAnimation();
			}
		}
	}
	
	// Starts the refresh animation, or defers it until the refresh item exists
	private void updateRefreshState()
	{
		if (refreshItem != null)
		{
			// The spinner runs as the refresh item's expanded action view; stopRefreshAnimation
			// collapses it again.
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}
	
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call; without it nothing is drawn. When this playlist
		// is not the one playing, all controls show the idle state. Otherwise the maximum, the
		// position, both times and the title come from the service.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		
		if (!isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			
			// Reset other UI elements
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			
			if (recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
			return;
		}
		
		seekBar.setEnabled(true);
		if (audioService.hasTrack())
		{
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			
			// The title is read from the service only when none has been shown, or it reads
			// no_track, so a text set earlier, such as an error, stays.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());
			
			int position = audioService.getPosition();
			// -1 from the service means unknown; it shows as progress 0 and 0:00.
			seekBar.setProgress(position != -1 ? position : 0);
			setCurrentTime(position != -1 ? TimeFormat.format(position) : "0:00");
			setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
			
			// Keep updating the seek bar while playing
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} 
		else 
		{
			seekBar.setProgress(0);
		}
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// Only changes made by the user seek, and only on this playlist; the elapsed time
				// follows the thumb in both cases.
				if (fromUser && audioService != null) 
				{
					if (isPlayingThisPlaylist())
						audioService.seekTo(progress);
					
					setCurrentTime(TimeFormat.format(progress));
				}
			}
			
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) 
			{ }
			
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) 
			{ }
		});
		
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent(MANAGER_PREFIX + "action.SAVE", null, this, Audio564799_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		// The playlist is handed over through the static setter before startService, so it is in
		// place when the manager handles SAVE.
		Audio564799_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing is passed and this playlist is the one playing;
		// the play button shows otherwise.
		boolean isPlaying = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) 
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) 
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}		
	
	// Shuffle on shows in the toolbar's color, off in its dimmed icon color
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) 
	{
		ImageView imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) 
		{
			imageView.setImageResource(R.drawable.ic_shuffle_black_24dp);
			imageView.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? toolbarColor : toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) 
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) 
		{
			// Repeat one uses its own icon. Off gets the icon colour; one and all get the
			// foreground colour.
			imageView.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
			imageView.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? toolbarIconColor : toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}	
	
	private void showToast(String toastText) 
	{
		if (toastText != null && toastText.length() > 0) 
		{
			// The Toast is created on first use, with empty text that is replaced below.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(toastText);
			toast.show();
		}
	}		
	
	private void setTotalTime(String value)
	{
		if (timeTotalView == null) 
			timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(value);
	}
	
	private void setCurrentTime(String value)
	{
		if (timeCurrentView == null) 
			timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(value);
	}
	
	private void setTrackTitle(String value)
	{
		statusText = value;
		
		if (trackTitleView == null) 
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(value);
	}
	
	private void resetBlink()
	{
		// Does nothing before the time view has been looked up; otherwise it stops the flashing
		// and leaves the time visible.
		if (timeCurrentView != null)
		{
			blinkTimer.stop(); 
			
			// Force the time to be visible
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private Runnable progressUpdater = new Runnable() 
	{
		@Override
		public final void run() 
		{
			if (audioService != null && seekBar != null) 
			{
				int position = audioService.getPosition();
				// A position of -1 shows 0:00. ProgressBar limits the value passed to setProgress
				// to its range, so the bar stays at 0.
				seekBar.setProgress(position);
				setCurrentTime(position != -1 ? TimeFormat.format(position) : "0:00");
				
				// Keep updating while playing
				if (audioService.isPlaying()) 
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
}
