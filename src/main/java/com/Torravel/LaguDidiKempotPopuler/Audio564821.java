package com.Torravel.LaguDidiKempotPopuler;

import android.Manifest;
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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

/**
 * Acts as the click listener for every control-bar button (onClick) and as the row listener passed
 * to PlaylistAdapter. A row tap plays that position through onItemClick, and a long press builds
 * the per-track context menu through buildContextMenu.
 */
public class Audio564821 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemLongClickListener
{
	// Instance fields
	
	// Receivers and connections
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null only while it is registered. onStart creates and registers
	 * it when the field is null, and onStop unregisters it and sets the field back to null, so
	 * repeated start/stop cycles never register twice.
	 */
	private AudioServiceReceiver stateReceiver;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy. Nearly every playback path checks
	 * it for null, because taps and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * Receives the bound AudioService and reconciles its queue with this activity's playlist
	 * before any autoplay request is honoured.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) 
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			// The UI is refreshed first so the seek bar, times and title reflect whatever the
			// service is already doing before this activity possibly replaces its queue.
			refreshPlaybackUi();
			
			// Update the UI for paused playback
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Make the playback time flash
				if (blinkTimer != null)
					blinkTimer.start();
			}
			
			if (playlist != null && audioService != null)
			{
				final Playlist queue = audioService.getPlaylist();
				
				// An empty service queue is simply given this playlist. Auto start is switched
				// off, so nothing plays until the user or an autoplay request asks for it.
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
					
					final PlaylistAdapter mainAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (mainAdapter != null)
						mainAdapter.setPlaylist(queue);
				}
				
				// An explicit track index from the launching intent takes priority over a pending
				// "play from the start" request. Both are cleared here so a later reconnect does
				// not start playback again.
				if (autoPlayIndex >= 0)
				{
					// Start playing the requested track
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else
				if (autoPlayPending)
				{
					// Start playing from the first track
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Set the shuffle and repeat icons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName className) 
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private PlaylistManagerReceiver playlistReceiver;
	 
	// Cache related
	private AudioCacheService cacheService;
	/**
	 * True between onServiceConnected and onServiceDisconnected of the cache connection;
	 * cacheService itself is what the other code tests for null.
	 */
	private boolean cacheBound;
	/**
	 * Background reconciliation of cache states; onStop cancels it and drops the reference.
	 */
	private CacheRefreshTask cacheTask;
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) 
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			// Select our cache
			cacheService.selectCache("audio_cache.dat");
			
			// Merge Audio564821_cache.dat into current cache
			cacheService.mergeCache("Audio564821_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName className) 
		{
			cacheBound = false;
			cacheApi = null;
		}
	};
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * -1 means not yet chosen; onCreate replaces it with AppNameProvider's default, and the share
	 * paths use it to name the app when no track text is available.
	 */
	int appNameId = -1;
	private int swatchColor;
	/**
	 * Keeps this initial value until applyToolbarTheme replaces it with a theme text color or a
	 * palette color. The same holds for toolbarIconColor below.
	 */
	private int toolbarColor = -0x20000001;
	private int toolbarIconColor = -0x20000001;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Data and state
	private Playlist playlist;
	/**
	 * Set when the framework asks to retain state for a configuration change and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the track resources must go through the playlist manager. It is saved across
	 * recreation, and it also decides whether onStop saves the playlist and whether onRestart
	 * refreshes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
	 * decide whether a real title is showing.
	 */
	private String statusText;
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop. It stops onStart and playTrack from binding a second
	 * time while the first bind is still pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * Request to start at track 0 once the service is available. It is cleared by refreshAdapter
	 * or onServiceConnected, whichever can act first.
	 */
	private boolean autoPlayPending;
	/**
	 * Track requested by the launching intent's "AutoPlayTrack" extra; -1 means none.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it then. It is saved with instance state so a rotation
	 * mid-refresh keeps the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its Refresh action; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Display rotation read at the end of onCreate; -1 until then or when no display is available.
	 */
	private int initialRotation = -1;
	private AudioCacheApi cacheApi;
	
	// Permissions for ringtone/notification/alarm
	private int pendingPermissionType = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track position carried across the
	 * asynchronous permission and settings steps; -1 in both means nothing is pending.
	 */
	private int pendingPermissionTrack = -1;
	
	// Options customization
	private PlayerMode playerMode = PlayerMode.STREAM; 
	/**
	 * These flags gate both which context-menu entries buildContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	// UI references
	private SeekBar seekBar;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refresh menu item captured in onCreateOptionsMenu so the spinner can be expanded or
	 * collapsed later; null when the menu has no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Next visibility to apply on the blink timer's tick; it flips on every tick.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created on the thread that constructs the activity. showTrackInfo and the track-info error
	 * paths post through it so that dialog work runs on that thread, even when it is called from
	 * task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flashes the elapsed-time view while playback is paused by alternating VISIBLE and INVISIBLE.
	 * resetBlink stops it and forces the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
	{
		@Override
		public void run() 
		{
			if (timeCurrentView != null) 
			{
				if (timeBlinkOn) 
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				} 
				else 
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				
				// Only flips when the view exists, so a missing view leaves the phase unchanged.
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	
	// Toasts
	private Toast toast = null;
	
	// Track info dialog 	
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied when
	 * onPrepareDialog fills the dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated once by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before showDialog(3) and cleared by
	 * showTrackInfo or on failure; it is saved as a parcelable so the fetch restarts after
	 * recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so it can be cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	AsyncTask pendingTask;
	/**
	 * Marked volatile so writes from other threads are visible here. isNewUrl compares a stream
	 * URL against it to choose between a fresh stats fetch and cached info.
	 */
	volatile String lastBadStatsUrl;
	
	@Override
	protected boolean isParentReachable() 
	{
		// Delegates to the shared static checker declared below.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() 
	{
		final Resources res = getResources(); 
		// Candidate parent activity class names come from a string-array resource rather than
		// code.
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	private static boolean flagEnabled = true;
	
	/**
	 * One checker shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	
	@Override
	protected void setContentView() 
	{ 
		setContentView(R.layout.audio_main); 
	}
	
	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Audio564821_activity_title); 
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
		// Call base implementation
		super.onCreate(savedInstanceState);
		
		// Local broadcasts are used for service, ringtone and playlist-manager events; the
		// receivers are registered against this manager in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the toolbar title
		setToolbarTitle(R.string.Audio564821_activity_title);
		
		// The control bar is a ViewStub replaced here by the music_controls layout; if inflation
		// yields nothing, the stub is hidden instead.
		ViewStub vs = findViewById(R.id.music_controls);
		if (vs != null)
		{
			vs.setLayoutResource(R.layout.music_controls);
			// NO_ID tells ViewStub not to overwrite the inflated root's id, so the root keeps the
			// id defined in its own layout.
			vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null)
            	vs.setVisibility(View.GONE);
		}


		// The button fields are looked up lazily, the same way updatePlayPauseButtons does it, so
		// a missing view leaves them null and skips the listener.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		final ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		final ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);		
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// Rows are laid out by a vertical LinearLayoutManager; refreshAdapter and savePreferences
		// use layoutManager to restore and record the scroll position.
		recyclerView = findViewById(R.id.recycler);
		
		// Use this setting to improve performance if you know that changes
		// in content do not change the recyclerView size
		
		recyclerView.setHasFixedSize(true);
		
		// Use a linear layout manager
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameId == -1)
			appNameId = AppNameProvider.getDefaultId(this);
		
		// True when the recreated activity must bring back the track-info dialog, either because
		// it was showing or because a fetch was in flight.
		boolean restoringTrackInfo;
		
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the info fetch was interrupted by recreation; it counts
			// as restoring track info, so a fresh playlist load will not accept a saved copy.
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown immediately so the bar does not flash "no track" before the
			// service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			
		}
		else
		{
			restoringTrackInfo = false;
		}
		
		final Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the intent carries no track request.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Cleared on each creation; onServiceConnected and refreshAdapter only act on an explicit
		// autoPlayIndex unless something sets this later.
		autoPlayPending = false;
		
		// When the playlist manager is already loading or expanding, a new load is not started;
		// the pending PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist
		// instead.
		if (!Audio564821_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The track type and file arrays decide whether the playlist can be built directly or
			// must be expanded by the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio564821_track_types, R.array.Audio564821_track_files);
			
			if (playlistExpandable)
			{
				// Use PlaylistManager to load or expand the playlist
				
				needRefreshAction = true;
				
				// Accept a saved playlist up to one day old, unless track info is being restored
				long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				
				// The manager loads the saved JSON playlist if it is not older than maxAgeMillis.
				// It answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
				// receiver call expandPlaylist.
				final Intent loadIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.action.LOAD", null, this, Audio564821_PlaylistManager.class);
				loadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", "Audio564821_playlist.json");
				loadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
				
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays.
				// The persisted shuffle and repeat modes are applied, and the adapter is filled at
				// once.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistKey = "Audio564821/playlist_1005269_245788_564821";
				final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio564821_track_files, R.array.Audio564821_track_titles, R.array.Audio564821_track_descriptions, R.array.Audio564821_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClass = getClass().getName();
				playlist = trackBuilder.build();
				
				refreshAdapter();
			}
		}
		else
		{
			// Only a first creation recomputes expandability here; after recreation the saved flag
			// is kept. A running expansion restarts the refresh spinner through
			// updateRefreshState.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio564821_track_types, R.array.Audio564821_track_files);
			
			// Handle current refresh state
			if (Audio564821_PlaylistManager.isExpanding(this))
				updateRefreshState();
		}
		
		// Handle the volume buttons 
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Ad block 
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
		
		// Determine this device's current orientation
		@SuppressWarnings("deprecation")
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, in which case initialRotation stays -1.
		if (display != null)
			initialRotation = display.getRotation();
		
		// -1 applies the toolbar theme's default colors; onToolbarSwatchReady may later call this
		// again with a palette color.
		applyToolbarTheme(-1);
	}
	
	/**
	 * Colors the control bar. newColor -1 takes the text color from the toolbar theme; any other
	 * value is used as is. Play, pause, previous, next, title and both time views get
	 * toolbarColor, while shuffle and repeat get toolbarIconColor, which the theme derives from
	 * toolbarColor. With no toolbar theme (resource id 0) both keep their previous values.
	 */
	private void applyToolbarTheme(final int newColor)
	{
	    if (newColor == -1)
	    {
	    	// Get the toolbar theme
	    	int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
	    	if (toolbarTheme != 0)
	    	{
		    	// Get the default toolbar text color
	    		toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
	    	}
	    }
	    else
	    {
	    	// Use the palette's color
	    	toolbarColor = newColor;
	    }
	    
	    // Get the toolbar theme
	    toolbarIconColor = toolbarColor;
    	// The theme id is read again, so the icon color is derived even when newColor came from
    	// the palette.
    	int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0)
    	{
	    	// Get the default toolbar icon color
	    	toolbarIconColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarColor);
    	}
	    
	    // Apply the foreground color
	    ImageView image = findViewById(R.id.play);
	    if (image != null)
	    	image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	    
	    image = findViewById(R.id.pause);
	    if (image != null)
	    	image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	    
	    TextView titleView = findViewById(R.id.track_title);
	    if (titleView != null)
	    	titleView.setTextColor(toolbarColor);
	    
	    TextView timeView = findViewById(R.id.time_current);
	    if (timeView != null)
	    	timeView.setTextColor(toolbarColor);
	    
	    image = findViewById(R.id.prev);
	    if (image != null)
	    	image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	    
	    image = findViewById(R.id.next);
	    if (image != null)
	    	image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	    
	    image = findViewById(R.id.indicator_shuffle);
	    if (image != null)
	    	image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	    
	    image = findViewById(R.id.indicator_repeat);
	    if (image != null)
	    	image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	    
	    timeView = findViewById(R.id.time_total);
	    if (timeView != null)
	    	timeView.setTextColor(toolbarColor);
	}
	
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch, int dominantSwatch) 
	{
		// A vibrant swatch of -1 leaves the control bar background unchanged; the dominant swatch
		// always goes to applyToolbarTheme, where -1 falls back to theme colors.
		if (vibrantSwatch != -1)
		{
			swatchColor = vibrantSwatch;
			
		    // Apply the background color
		    LinearLayout mcl = findViewById(R.id.music_controls);
		    if (mcl != null)
		    	mcl.setBackgroundColor(swatchColor);
		}
		
		applyToolbarTheme(dominantSwatch);
	}
	
	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName()
	{ return "Audio".toLowerCase() + "_event"; }
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Re-read on every start so a preference change made elsewhere applies when the user
		// returns.
		playerMode = PodcastPreferences.getPlayerMode(this);
		
		// Bind to audio service
		if (!serviceBound && !serviceBinding)
		{
			// The flag is set before bindService, so a playTrack call before the connection
			// arrives will not bind again.
			serviceBinding = true;
			final Intent startIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The state receiver takes all five service actions; AudioServiceReceiver.onReceive
		// dispatches on the action string.
		if (stateReceiver == null)
		{
			final IntentFilter stateFilter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null)
				broadcastManager.registerReceiver(stateReceiver, stateFilter);
		}
		
		if (ringtoneReceiver == null)
		{
			final IntentFilter ringtoneFilter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		if (playlistReceiver == null)
		{
			final IntentFilter playlistFilter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		
		// Brings the bar in line with the current service state, or resets it to "no track" when
		// the service is not yet bound.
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
	protected void onResume() 
	{
		// Call base implementation
		super.onResume();
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() 
	{
		// Call base implementation
		super.onPause();
		
		// Records scroll position and playback index each time the activity leaves the foreground.
		savePreferences();
		
		// Reset here so that only a retain request after this pause marks the instance as being
		// retained.
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() 
	{
	}
	
	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
		
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override 
	protected void onStop() 
	{
		// Call base implementation
		super.onStop();
		
		// Save the playlist unless the playlist manager is already saving or expanding it
		if (playlistExpandable && !Audio564821_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		// Stop the cache task
		if (cacheTask != null)
		{
			// cancel(true) makes isCancelled true, which the task's loop checks on each item.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind from audio service
		if (serviceBound || serviceBinding)
		{
			// Both flags are cleared because a pending bind is unbound the same way as a completed
			// one.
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
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clear references
		trackTitleView = null;
		// The cached views are dropped so that setTrackTitle and refreshPlaybackUi look them up
		// again after a restart.
		seekBar = null;
		
		// Stop the refresh animation
		stopRefreshAnimation();
	}
	
	@Override 
	protected void onDestroy() 
	{
		// Stop the task that gets info about tracks
		if (pendingTask != null) 
		{
			// Cancelling stops a running info task before the activity goes away; pendingItem is
			// cleared with it.
			pendingTask.cancel(true);
			pendingTask = null;			
		}
		pendingItem = null;
		
		if (audioService != null)
			audioService = null;
		
		// Call base implementation
		super.onDestroy();
	}
	
	@Override 
	public Object onRetainCustomNonConfigurationInstance() 
	{
		retainingInstance = true;
		// Marks that the framework is retaining state for a configuration change.
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) 
	{
		// Call base implementation
		super.onSaveInstanceState(outState);
		
		// A non-null pending item lets onCreate restart the info fetch after recreation.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadStatsUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only read while the dialog is visible; otherwise the last value
		// kept in trackInfoScrollY is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) 
	{
		// Call base implementation
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Starts the playlist manager's EXPAND action. It hands the manager a playlist built with only
	 * the key, source, modes and owner, then passes the resource ids it needs to fill in tracks.
	 * The manager saves the result and broadcasts PLAYLIST_EXPANDED or ERROR, which stops the
	 * spinner started at the end here.
	 */
	private void expandPlaylist()
	{
		// Launch or relaunch the playlist manager
		final Intent intent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio564821_PlaylistManager.class);
		
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistKey = "Audio564821/playlist_1005269_245788_564821";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		// The seed playlist goes through a static setter, so it has to be set before startService
		// for the manager to see it.
		Audio564821_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564821_track_files);
		intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564821_track_titles);
		intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564821_track_descriptions);
		intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564821_track_types);
		intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", "Audio564821_playlist.json");
		intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		updateRefreshState();
	}
	
	/**
	 * Points the list at the current playlist, creating the adapter on first use, and scrolls to
	 * the last saved position. If the service is bound, it also handles any pending autoplay
	 * request.
	 */
	private void refreshAdapter() 
	{  
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			// This activity is passed for two of the adapter's listener parameters, so row taps
			// and long presses land in onItemClick and buildContextMenu.
			final PlaylistAdapter mainAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio564821);
			recyclerView.setAdapter(mainAdapter);
		}
		else
		{
			final PlaylistAdapter mainAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (mainAdapter != null)
				mainAdapter.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Position saved by savePreferences; 0 when nothing was saved.
			int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(lastIndex);
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean matchesList = playlist.matches(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or when it is paused on a
				// different playlist; && binds tighter than ||. For example, a service paused on
				// this same playlist is left alone, and so is one playing another playlist.
				if (audioService.isStopped() || !matchesList && audioService.isPaused())
				{
					playTrack(autoPlayIndex);
				}
				
				autoPlayIndex = -1;
			}
			else
			if (autoPlayPending)
			{
				boolean matchesList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || !matchesList && audioService.isPaused())
				{
					playTrack(0);
				}
			}
			
			// Cleared only when the service is bound; otherwise the request stays for
			// onServiceConnected to handle.
			autoPlayPending = false;
		}
	}
	
	// Interface PlaylistAdapter.OnItemClickListener
	
	@Override
	public final void onItemClick(int position) 
	{
		// Negative positions are ignored.
		if (position < 0)
			return;
		
		playTrack(position);
		
		final String event = getEventName();
		final String label = getActivityTitleForAnalytics();
	}
	
	/**
	 * Starts playback of one row. The current index is set first, then the item is fetched through
	 * the adapter, so nothing plays while the list has no adapter. The playlist goes to the
	 * service with auto start off, and the explicit play intent names the index. If the service is
	 * not bound yet, the same intent is bound; otherwise the bar is refreshed at once.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null 
			? adapter.getItem(index)
			: null;
		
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
			
			// The play intent doubles as the bind intent, so a first tap both starts and binds the
			// service.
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
	 * Named file holding the shuffle and repeat modes, separate from the activity's own
	 * preferences that hold list position and playback index.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.Torravel.LaguDidiKempotPopuler.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service and the playlist, redraws the indicator, and persists the
	 * mode name with a synchronous commit. A toast is shown only for a non-empty message, so menu
	 * choices (null) stay silent while the repeat button announces the change.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) 
	{
		if (audioService != null)
			audioService.setRepeatMode(newRepeatMode);
		if (playlist != null)
			playlist.repeatMode = newRepeatMode;

		updateRepeatIcon(newRepeatMode);
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}	

	/**
	 * Applies shuffle to this playlist first and then to the service queue. The queue is only
	 * shuffled again when it does not already have the playlist's order. For example, if the
	 * service holds the same instance, the first shuffle already reordered it and a second shuffle
	 * is skipped.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) 
	{
		Playlist queue = null;
		
		if (playlist != null) 
		{
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		if (audioService != null)
			queue = audioService.getPlaylist();
		
		if (queue != null)
		{
			queue.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !queue.hasSameOrder(playlist))
					queue.shuffle();
			}
		}
		
		updateShuffleIcon(newShuffleMode);
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}		
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Reads the persisted repeat mode, defaulting to OFF when none was saved.
	 */
	private Playlist.RepeatMode getRepeatMode() 
	{ 
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf returns a constant or throws, so the fallback chain below is only reached
			// when no preferences object is available.
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else
			if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF; 
		}
		
		return repeatMode;
	}
	
	/**
	 * Reads the persisted shuffle mode, defaulting to SEQUENTIAL; the fallback works as in
	 * getRepeatMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() 
	{ 
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
			if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row for refreshAdapter to scroll back to, plus the playlist's
	 * playback state and current index.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// Remember the topmost visible item
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
			// is stored as 0.
			if (position == -1)
				position = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Builds the options menu, keeping Share as an always-shown action with its icon and keeping
	 * Refresh only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) 
	{
		// Inflate the options menu from audio_list_options_menu.xml
		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		
		// Based on the value of showShareAction, display the share action
		// or remove the share action from the options menu
		if (showShareAction) 
		{
			// Display the share action
			
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// Always display the share option as an action
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
			
		} 
		else 
		{
			// Remove the share action

			menu.removeItem(R.id.share);
		}
		
		// Based on the value of needRefreshAction, display the refresh action
		// or remove it from the options menu
		if (needRefreshAction)
		{
			// Remember the item to update
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that refreshItem is
			// available.
			if (startProgressWhenReady)
				updateRefreshState();
		} 
		else 
		{
			// Remove the "Refresh" action from the options menu

			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(mi, menu, false);
	}
	
	/**
	 * Re-checks the radio items on every menu opening, so they follow changes made through the
	 * shuffle and repeat buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle mode 
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		
		// Repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemID;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
				switch (repeatMode)
				{
				case ONE_TRACK:
					menuItemID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemID = R.id.repeat_mode_all;
					break;
				default:
					menuItemID = R.id.repeat_mode_off;
				}
				
				menuItem = subMenu.findItem(menuItemID);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Returns true for handled items; the others go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) 
	{
		// Handle item selection
		boolean handled = false;
		
		switch (item.getItemId()) 
		{
			// Refresh
			case R.id.refresh:
			{
				// The scroll position is saved before the list is reloaded, so refreshAdapter can
				// restore it afterwards.
				savePreferences();
				expandPlaylist();
				
			   	// Track this as an event
			    final String event = getEventName();
				final String label = getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				// Scrolls to the current track only when the service plays this playlist and has a
				// current index; otherwise a toast explains there is none.
				if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1)
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				
				// handled stays false, so the base class also receives the shuffle choice after
				// the mode is set.
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				
				handled = false;
				break;
			}
				
			case R.id.repeat_mode_all:
			{
				// Repeat choices are only applied, and reported as handled, when a playlist
				// exists.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} 

				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} 

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} 

				break;
			}

			// Share
			case R.id.share:
			{
				// Share text is built from the service's now-playing text, skipping the no_track
				// placeholder, plus the current item's URL. Without a service track it comes from
				// the playlist's current item, and as a last resort it names the app.
				String base = "";
				
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					
					if (trackName != null && trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track)))
					{
						base = getString(R.string.listening_to, trackName);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl())
					{
						if (base.length() > 0)
							base += " ";
						base += currentItem.url;
					}
				}
				else
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					base = getNowPlayingText(playlist.getCurrentItem());
				}
				
				if (base.length() == 0)
					base = getString(R.string.listening_to, AppNameProvider.getName(this, appNameId)); 
				
				final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, base);
				startActivity(sharingIntent);
				
				handled = true;
				break;
			}

			default:
				break;
		}			
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The central test for whether the service is working on this activity's playlist; receivers,
	 * buttons and menu items use it to ignore other playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	// Interface PlaylistAdapter.OnItemLongClickListener
	
	@Override
	public final void buildContextMenu(ContextMenu menu, int position)
	{
		// The row position becomes each entry's item id and the entry type its group id (6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected reads both back.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			// Set context menu header
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			// Set default context menu header
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Ringtones are only offered on devices with a phone
		if (ringtoneEnabled && hasPhone())
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Items with id -1 are not this menu's entries and go to the base class.
		if (id == -1)
			return super.onContextItemSelected(item);
		
		id = item.getGroupId();

		// Track info
		if (id == 6)
		{
			if (playlist != null)
			{
				AudioItem current = playlist.getItem(item.getItemId());
				if (current != null)
				{
					current.type.isLive();
					// The dialog with id 3 is a progress dialog; its onPrepareDialog starts the
					// fetch for pendingItem.
					pendingItem = current;
					showDialog(3);
				}
			}
		}
		else
		{
			// The switch below is on the group id, while the item id carries the track position.
			int selectedTrack = item.getItemId();

			switch (id)
			{
			// Set as ringtone
			case 1:
				if (ringtoneEnabled)
				{
					// Without the write-settings permission, the settings screen is shown first;
					// onActivityResult then continues into requestPermissionAndSet.
					if (canWriteSettings())
						requestPermissionAndSet(1, selectedTrack);
					else
						requestWriteSettingsAndSet(1, selectedTrack);
				}
				break;

				// Set as notification
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestPermissionAndSet(2, selectedTrack);
					else
						requestWriteSettingsAndSet(2, selectedTrack);
				}
				break;

				// Set as alarm
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestPermissionAndSet(3, selectedTrack);
					else
						requestWriteSettingsAndSet(3, selectedTrack);
				}
				break;

				// Share
			case 4: 
			{
				if (shareEnabled)
				{ 
					Intent sharingIntent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(selectedTrack);
						if (selectedItem != null)
						{
							final String base = getNowPlayingText(selectedItem);

							String text = base.length() != 0 
								? base
								: getString(R.string.listening_to, AppNameProvider.getName(this, appNameId));

							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sharingIntent != null)
						startActivity(sharingIntent);
				} 

				break;
			}				
			
			// Cache the track, then play it
			case 11:

				// Downloads the track and plays it when the download is ready. The play request is
				// wrapped in a PendingIntent for AudioService that names the track, player type,
				// owning playlist, manager prefix and title, plus a second PendingIntent that
				// reloads the saved playlist. Live streams and non-cacheable items are skipped.
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(selectedTrack);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive())
					{
						Intent intent;
						// PendingIntents with equal intents and request codes are reused by the
						// system, so each one here gets its code from IdGenerator.next().
						int requestCode = IdGenerator.next();
						
						// A local copy of the playlist reference is used for the extras below.
						Playlist playlist = this.playlist;
						String title = selectedItem.title;
						
						intent = new Intent("com.Torravel.LaguDidiKempotPopuler.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", selectedTrack);
						intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_ID", playlist.ownerClass);
						}
						intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio564821_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TITLE", title);
						
						// Load playlist if needed
						Intent loadIntent = Audio564821_PlaylistManager.createLoadIntent(this, "Audio564821_playlist.json");
						intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							
						// Start playback when ready
						PendingIntent playPending = PendingIntent.getService(this, requestCode, intent, 0);
						if (playPending != null)
						{
							// A bound cache service is called directly; otherwise the same
							// download is requested through an intent that AudioCacheService
							// handles when started.
							if (cacheService != null)
								cacheService.startDownload(selectedItem.url, false, true, playPending);
							else
							{
								Intent download = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", selectedItem.url);
								download.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", true);
								download.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY_INTENT", playPending);
								startService(download);
							}
							
							final String event = getEventName();
							final String label = getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
				
			// Download only and return to list
			case 12:
				
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(selectedTrack);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive())
					{
						// Download without autoplay; a bound cache service is called directly,
						// otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
						if (cacheService != null)
							cacheService.download(selectedItem.url);
						else
						{
							Intent download = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", selectedItem.url);
							download.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				
				break;
				
			// Cancel download
			case 13: 
			
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(selectedTrack);
					if (selectedItem != null)
						cacheService.cancelDownload(selectedItem.url);
				}
				
				break;
				
			// Play
			case 14:
			case 15:
	        {
				playTrack(selectedTrack);
				
				final String event = getEventName();
				final String label = getActivityTitleForAnalytics();
				
				break;
	        }

			// Pause
	        case 16:
	        {
				// Pause applies only when the service plays this playlist and the selected row is
				// its current track.
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrent(selectedTrack))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			// Stop
	        case 17:
	        {
				if (audioService != null && playlist != null && 
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrent(selectedTrack))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			// Mark as listened
	        case 18:
	        {
				// Resets the track's progress to 0. If it is the track now playing, the service
				// also seeks to the start. The list is redrawn only when something was actually
				// marked.
				if (audioService != null && playlist != null)
				{
					boolean marked = false;
					
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(selectedTrack))
					{ 
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						
						if (cacheService != null)
							cacheService.setProgress(playlist.getUrl(selectedTrack), 0);
						
						marked = true;
					} 
					else
					if (cacheService != null)
					{
						// Mark the track as listened
						cacheService.setProgress(playlist.getUrl(selectedTrack), 0);
						marked = true;
					}
					
					if (marked)
					{
						// Update the UI
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				
				break;
			}

			// Delete local copy of track
	        case 19:
	        {
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(selectedTrack);
					if (selectedItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCache(selectedItem.url);
						else
						{
							Intent delete = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", selectedItem.url);
							startService(delete);
						}
					}
				}
				
				break;
	        }
	        
	        default:
	        	// Group ids not handled above are passed to the base class instead of returning
	        	// true.
	        	return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}

	/**
	 * Last step before setting a sound: needs WRITE_EXTERNAL_STORAGE. With the permission it sets
	 * the sound at once; without it, the system request is shown, after a rationale dialog when
	 * the platform asks for one. The request code is the ringtone type, so
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private void requestPermissionAndSet(int menuItem, int track)
	{
		this.pendingPermissionType = menuItem;
		this.pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			            Manifest.permission.WRITE_EXTERNAL_STORAGE))
		    {
		    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		    	{
			        @Override
			        public final void onClick(DialogInterface dialog, int which) 
			        {
			            switch (which)
			            {
			            case DialogInterface.BUTTON_POSITIVE:
			            {
			    		    // Show the permission request
			    		    ActivityCompat.requestPermissions(Audio564821.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
			            	break;
			            }
			            
			            case DialogInterface.BUTTON_NEGATIVE:
			            default:
			            {
			            	// Declining in the rationale dialog drops the pending request.
			            	pendingPermissionType = -1;
			            	pendingPermissionTrack = -1;
			            	break;
			            }
			            }
			        }
		    	};
 		        
		    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		    	{
		    		@Override
		    	    public final void onCancel(DialogInterface dialog)
		    	    {
		            	pendingPermissionType = -1;
		            	pendingPermissionTrack = -1;
		    	    }
		    	};
		        
		        Audio564821.this.showConfirmDialog(Audio564821.this.getString(R.string.file_save_permission_request), listener, cancelListener);
		    } 
		    else
		    {
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                menuItem);
		    }
		}
		else
		{
			// Maps the menu's type codes to RingtoneManager types.
			switch (menuItem)
			{
			case 1:
				setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setAsRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}

	    	pendingPermissionType = -1;
	    	pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * OK and Cancel share one click listener, which tells them apart by the button constant;
	 * dismissing by back or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(final String question, 
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(question)
		    .setPositiveButton(android.R.string.ok, listener)
		    .setNegativeButton(android.R.string.cancel, listener)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show(); 
	}

	
	/**
	 * Completes a storage permission request started in requestPermissionAndSet by setting the
	 * pending track as the sound for the type carried in the request code. An empty result array,
	 * as with a cancelled request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) 
	{
	    switch (requestCode) 
	    {
	        case 1: 
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	                // Permission was granted, so now try to use it
	                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
	            } 
	            
	            break;
	        }
	        
	        case 2: 
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	                // Permission was granted, so now try to use it
	                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
	            } 
	            
	            break;
	        }
	        
	        case 3: 
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	                // Permission was granted, so now try to use it
	                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
	            } 
	            
	            break;
	        }
	        
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
	    
    	// Pending state is cleared for every request code, including codes passed to the base
    	// class.
    	pendingPermissionType = -1;
    	pendingPermissionTrack = -1;
	}
	
	/**
	 * Asks, through a confirm dialog, to open the system write-settings screen for this package.
	 * The type and track wait in the pending fields until onActivityResult sees request code 50.
	 */
	private void requestWriteSettingsAndSet(final int item, int track)
	{
		this.pendingPermissionType = item;
		this.pendingPermissionTrack = track;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
	        @Override
	        public final void onClick(DialogInterface dialog, int which) 
	        {
	            switch (which)
	            {
	            case DialogInterface.BUTTON_POSITIVE:
	            {
			    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    	// The package URI makes the settings screen open on this app's entry.
			    	intent.setData(Uri.parse("package:com.Torravel.LaguDidiKempotPopuler"));
			    	startActivityForResult(intent, 50);
			    	
	            	break;
	            }
	            
	            case DialogInterface.BUTTON_NEGATIVE:
	            default:
	            {
	            	pendingPermissionType = -1;
	            	pendingPermissionTrack = -1;
	            	break;
	            }
	            }
	        }
		};
 		        
    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    	{
    		@Override
	    	public final void onCancel(DialogInterface dialog)
	    	{
	        	pendingPermissionType = -1;
	        	pendingPermissionTrack = -1;
	    	}
    	};
        
        Audio564821.this.showConfirmDialog(Audio564821.this.getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * Before API 23 (M) writing settings needs no runtime grant, so this is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
	    	return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Fills the track-info fields and shows the info dialog. Work is posted to handler so it runs
	 * on the handler's thread even when a task callback calls it. Stream statistics, when present,
	 * add the song title and a block of listener figures; otherwise only the item title and
	 * description are shown.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run() 
				{
					// Removing dialog 3 dismisses the progress dialog and drops it, so the next
					// info request builds a fresh one.
					removeDialog(3);
					
					// Compared by reference with ListenerStats.empty(), so only an object other
					// than that one counts as real statistics.
					if (stats != null && stats != ListenerStats.empty())
					{
						String newline = System.getProperty("line.separator");
						// Example: item title "T" and song title "S" give "T", a blank line, then
						// "S". An empty song title leaves just "T".
						if (stats.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline  + stats.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A nonzero status reads as online; each later line appends one statistic
						// and a line separator, except the last.
						trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
						
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A freshly fetched info dialog starts at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) creates the dialog once through onCreateDialog and fills it
					// through onPrepareDialog on every showing.
					showDialog(2);
					isNewUrl(item.url);
				}
			});
		}
	}
	
	/**
	 * True only for a non-null URL that differs from lastBadStatsUrl; a matching URL makes
	 * onPrepareDialog show info without a new stats request.
	 */
	private boolean isNewUrl(String url)
	{
		return url != null && !url.equals(lastBadStatsUrl);
	}
	
	/**
	 * Builds dialog 2 (track info, reusing trackInfoView) and dialog 3 (indeterminate progress
	 * while info is fetched); other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		switch (id) 
		{
		// Track info
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this) 
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(	android.R.string.ok, 
					new DialogInterface.OnClickListener() {						
						@Override
						public final void onClick(DialogInterface dialog, int which) 
						{
							// Closing the dialog, by OK or by cancel, clears the flag so it is not
							// restored after recreation.
							showingTrackInfo = false;
						}
			})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
				.create();
				
			break;

		// Getting track info
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			
			progressDialog.setMessage(getString(R.string.getting_track_info)); 
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
			    public final void onCancel(DialogInterface dialog) {
			    	// Cancelling the progress dialog stops the task and removes the dialog, so the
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
			
			dialog = progressDialog;
			break;
			
		default:
			dialog =  super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Dialog 2 is refilled from the trackInfo fields on every showing. Dialog 3 uses its showing
	 * as the trigger to start fetching info for pendingItem.
	 */
	@Override
	protected void onPrepareDialog (final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			// Only filled while the info is meant to be visible and the view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				View headingView, lineView;
				
				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				
				// Each optional section (artist, album, year, stream stats, description) shows its
				// heading, divider and text together when the value is non-empty, and hides all
				// three otherwise.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) 
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) 
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) 
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) 
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} 
				else 
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) 
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the new text is laid out;
						// scrolling earlier could be clamped to the old content height.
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
				else 
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else
		if (id == 3)
		{
			// With no pending item, an error runnable is posted instead of starting a task.
			AudioItem item = pendingItem;
			if (item != null)
			{
				boolean isLive = item.type.isLive();
				if (isLive)
				{
					// Live streams get a stats request unless their URL equals lastBadStatsUrl, in
					// which case the info is shown from the fields with empty statistics.
					if (isNewUrl(item.url))
					{
						pendingItem = item;
				        Audio564821StreamStatsCallback callback = new Audio564821StreamStatsCallback(this, item);
				        StreamInfoTask streamTask = new StreamInfoTask(callback);
				        pendingTask = streamTask;
				        // The callback built for this item receives the task's result.
				        streamTask.execute(new String[] { item.url });
					}
					else
					{
						// Show cached track info
						showTrackInfo(item, ListenerStats.empty());
					}
				} 
				else  
				{
					// Start async task to retrieve summary information
	                
					pendingItem = item;
	                
					Audio564821TrackInfoCallback callback = new Audio564821TrackInfoCallback(this, item);
					if (item.isAsset())
					{
		                AssetInfoTask assetTask = new AssetInfoTask(callback);
		                pendingTask = assetTask;
						   
						try 
						{
							// Asset URLs are relative to the playlist's folder when one is set;
							// for example, folder "f" and URL "a.mp3" open "f/a.mp3".
							final String playlistAssetFolder = playlist != null ? playlist.folder : null;
							String filepath = item.url;
							if (playlistAssetFolder != null && !"".equals(playlistAssetFolder))
								filepath = playlistAssetFolder + "/" + item.url;
							
							AssetFileDescriptor afd = getAssets().openFd(filepath);
							
				            assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Audio564821EmptyTrackInfo(this, item));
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
			else
			{
				if (handler != null)
					handler.post(new Audio564821TrackInfoError(this));
			}
		}
	}
	
	/**
	 * Request code 50 is the return from the write-settings screen. If writing is now allowed and
	 * a request is pending, the flow continues to the storage permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) 
		{
			// Returned from the write settings screen
	        case 50:
	        {
	            if (canWriteSettings())
	            {
	            	if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
	            		requestPermissionAndSet(pendingPermissionType, pendingPermissionTrack);
	            } 
	            else
	            {
	            	pendingPermissionType = -1;
	            	pendingPermissionTrack = -1;
	            }
		    }
	    }
	    
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * With no TelephonyManager available, the device is assumed to have a phone.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return true;
	}
	
	/**
	 * Starts SetRingtoneService for one track. First checks that external storage is mounted, the
	 * index is valid, the item is not a live stream, and, for the ringtone type, that the device
	 * has a phone. Each failed check shows its own toast and starts nothing. The service gets the
	 * item, the playlist folder and the ringtone type.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		String sdState = Environment.getExternalStorageState();
		if (sdState.equals(Environment.MEDIA_MOUNTED)) 
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null; 
				if (playlist.isValidIndex(index))
				{
					selectedItem = playlist.getItem(index);
				}
				
				if (selectedItem != null)
				{
					if (selectedItem.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else 
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{ super(); }
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	
	/**
	 * Builds share text as "title (artist, album, year) url", listing only the non-empty parts.
	 * Example: title "T", artist "A", empty album, year "Y" gives "T (A, Y)". A URL is appended
	 * after a space when the item has one. Without a title the URL alone is used. The result is
	 * always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String result = "";

		if (item != null)
		{
			String value = item.title; 
			if (value != null && value.length() > 0)
			{
				result = value;
				String artist = item.artist;
				String album = item.album; 
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					result += " (";
					if (hasArtist)
					{
						result += artist; 
						if (hasAlbum)
							result += ", " + album;
						if (hasYear)
							result += ", " + year;
					}
					else
					if (hasAlbum)
					{
						result += album; 
						if (hasYear)
							result += ", " + year;
					}
					else
					if (hasYear)
					{
						result += year;
					}

					result += ")";
				}

				if (item.hasUrl())
				{
					if (result.length() > 0)
						result += " ";
					result += item.url;
				}
			}
			else
			{
				value = item.url;
				if (value != null && value.length() > 0)
					result = item.url;
			}
		}

		return getString(R.string.listening_to, result);
	}
	
	/**
	 * Dispatches control-bar clicks by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service gets this playlist before the play intent. The track index is the
				// playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				final String event = getEventName();
				final String label = getActivityTitleForAnalytics();
			}
		}
		else
		if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else
		if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else
		if (id == R.id.prev)
		{
			// While the service plays this playlist, previous and next are sent to it. Otherwise
			// only the local playlist cursor moves and the list is redrawn to show the new current
			// row.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes and announces the new state with a toast.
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
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Applies AudioService broadcasts to the control bar and list, but only while the service's
	 * queue matches this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{ super(); }
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Bail if service is playing something else
			String action = intent.getAction();
			
			// Broadcasts about some other playlist are dropped before any action is examined.
			if (!isPlayingThisPlaylist()) 
				return;
			
			if ("com.Torravel.LaguDidiKempotPopuler.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.STATE");
				
				intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);

				// valueOf throws when the extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				
				switch (state)
				{
				// Preparing shows the new title, shows the pause button and resets position and
				// time to the start.
				case Preparing:
					
					// Update UI
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					
					updatePlayPauseButtons(true);
					resetBlink();

					// Reset progress bar
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					
					break;

				case Stopped:
					
					// seekBar may have been cleared by onStop, so it is looked up again.
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");

					updatePlayPauseButtons(false);
					resetBlink();
					
					// Update title
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					
					// On Stopped, a real title is blanked while the no_track placeholder is kept.
					break;
					
				// refreshPlaybackUi also restarts the once-a-second progress updater while the
				// service reports playing.
				case Playing:

					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetBlink();
					
					break;
					
				// Paused leaves position and time in place and starts the flashing of the elapsed
				// time.
				case Paused:

					updatePlayPauseButtons(false);
					
					// Make the playback time flash
					if (blinkTimer != null)
						blinkTimer.start();
					
					break;
					
				default:
					
					break;
				}
				
				// Refresh the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the list so the current-row indicator follows
				// playback.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
			}
			else
			if ("com.Torravel.LaguDidiKempotPopuler.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seek bar and elapsed time
				if (seekBar != null)
				{
					// The position extra feeds both the seek bar and the formatted elapsed time;
					// it defaults to 0.
					int position = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else
			if ("com.Torravel.LaguDidiKempotPopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text shows the no_track string. While the service is
				// stopped, a real title is blanked instead, matching the Stopped branch above.
				String nowPlayingText = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				
				// Update the track title
				setTrackTitle(nowPlayingText);
			}
			else
			if ("com.Torravel.LaguDidiKempotPopuler.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("com.Torravel.LaguDidiKempotPopuler.broadcast.ERROR".equals(action))
			{
				// Service errors replace the track title text.
				final String errorMessage = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}				
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{ super(); }
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Runs off the main thread over every playlist item to bring cache states in line with the
	 * files on disk and the service's playback. Pinned items are unpinned when caching is off or
	 * the file is gone. Downloaded items are pinned or reset to NONE. Queued items are downloaded
	 * when auto-queue is on. Stale playing states become STOPPED. The task returns whether
	 * anything changed, and onPostExecute redraws the list only then.
	 */
	final class CacheRefreshTask extends AsyncTask 
	{
		Audio564821 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;
			
			// With no playlist or no cache service there is nothing to reconcile, and the result
			// stays false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				final boolean cacheEnabled = CachePreferences.isCacheEnabled();
				final boolean autoQueueEnabled = CachePreferences.isAutoQueueEnabled(); 
				
				if (activity.audioService != null)
				{
					boolean playingList = activity.playlist.matches(
						activity.audioService.getPlaylist());
					
					// When the service plays another playlist, the current item is the empty item,
					// so no row counts as the current track.
					AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						// Checked on each item so that a cancel(true) from onStop ends the loop
						// early.
						if (isCancelled())
							break;
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean currentTrack = item.isSameAs(currentItem);
							boolean changed = false; 
							
							if (activity.cacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A pinned item stays pinned only while caching is enabled and its
								// file exists.
								if (cacheItem.pinned)
								{
									// Item is pinned
									
									// Clear if file no longer exists or cache is now disabled
									if (!(cacheEnabled && Audio564821.isCacheFileReady(activity, cacheItem.fileName)))
									{
										activity.cacheService.setPinned(url, false);
										changed = true;
									}
								}
								else
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Pin item if file exists or clear status if file no longer exists
									if (cacheEnabled && Audio564821.isCacheFileReady(activity, cacheItem.fileName))
										activity.cacheService.setPinned(url, true);	
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								
								// The status read here is the one on cacheItem as fetched above,
								// before any setPinned or setStatus call in this iteration.
								if (autoQueueEnabled && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLive())
										activity.cacheService.download(item.url);									
								}
								else
								if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark on any row other than the
									// service's current track becomes STOPPED.
									if (!playingList || !currentTrack)
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// If the current item changed states, change the status
							if (playingList && currentTrack)
							{
								// The current track's status follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged
								// otherwise.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									
									changed = true;
								}
								else
								if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
							
							// One changed item is enough for the task to report a change.
							result = result || changed;
						}
					}
				}
				else
				{
					// Without a bound audio service only file-based pinning is reconciled;
					// playback states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean changed = false;

							if (activity.cacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.pinned)
								{
									// Item is pinned

									// Clear if file no longer exists or cache is now disabled
									if (!(cacheEnabled && Audio564821.isCacheFileReady(activity, cacheItem.fileName)))
									{
										activity.cacheService.setPinned(url, false);
										changed = true;
									} 
								}
								else
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Pin item if file exists or clear status if file no longer exists
									if (cacheEnabled && Audio564821.isCacheFileReady(activity, cacheItem.fileName))
										activity.cacheService.setPinned(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
								
								result = result || changed;
							}
						}
					}					
				}
			}
			else
			if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			
			// The result is boxed because this AsyncTask is declared without type parameters.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() 
		{
		}

		@Override
		protected final void onPostExecute(Object value) 
		{
			// A cancelled task or a pass that changed nothing leaves the list alone.
			Boolean result = (Boolean) value;
			
			if (isCancelled() || !result.booleanValue())
				return; 
			
			if (activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	// Hands the new playlist to the audio service, keeping its current track when the queue matches
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service queue, the new playlist is handed over directly. With a queue that is a
		// different object, the new playlist must match it, or nothing is committed. The service's
		// current track is then located in the new playlist: first through the queue's index if
		// that still points at the playing item, otherwise by item identity, then by URL. A valid
		// index becomes the new playlist's current index.
		if (audioService != null && newPlaylist != null)
		{
			Playlist queue = audioService.getPlaylist();
			if (queue != null)
			{
				Playlist.prepare();
				
				// When the queue is the very instance being synced, its index is already correct
				// and only the playback state is copied.
				if (!queue.isSameInstance(playlist))
				{
					if (!queue.matches(newPlaylist))
						return;
					
					int currentIndex = queue.getCurrentIndex();
					// Example: queue index 3 holding the item the service is playing keeps index
					// 3; if index 3 holds something else, the playing item is searched for in the
					// new playlist instead.
					if (currentIndex == -1 || !AudioItem.areSame(
						queue.getItem(currentIndex),
						audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
						}
						else
						{
							currentIndex = -1;
						}
					}
					
					// A track not found in the new playlist (-1) leaves that playlist's current
					// index untouched.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				
				// Update playback states to match
				newPlaylist.playbackState = audioService.getState();
			}
			
			// Commit the changes
			audioService.setPlaylist(newPlaylist);
			// startIndex is reset whenever this code hands the service a playlist.
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Receives the playlist manager's broadcasts. Loaded or expanded playlists replace the current
	 * one with the persisted modes reapplied, a failed load triggers expansion, and expansion
	 * errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{ super(); }
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no queue or
				// its queue matches the old playlist, meaning the service should follow the new
				// one.
				boolean matchesList = audioService != null 
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				
				// Load the persisted settings
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				// The modes are read from preferences before the swap, so a loaded playlist cannot
				// override the user's current choices.
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio564821_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Set previous shuffle and repeat modes into the new playlist
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					
					// The service is synced before the adapter refresh, so refreshAdapter's
					// autoplay checks see the updated queue.
					syncServicePlaylist(playlist);
				     
				     refreshAdapter();
				     
				     // Force the icons to be drawn again
					 updateShuffleIcon(getShuffleMode());
					 updateRepeatIcon(getRepeatMode());
					 
					 // A freshly loaded playlist is written back through the manager's SAVE
					 // action.
					 savePlaylist();
					 
					 // Commits the new playlist again when the service had been following the old
					 // one, including the case where syncServicePlaylist returned early.
					 if (matchesList)
					 {
						 // Commit new playlist to playback service
						 audioService.setPlaylist(playlist);
						 audioService.startIndex = 0;
					 }
					 
					 // Redraws the bar and restarts the pause flashing, as onServiceConnected
					 // does.
					 refreshPlaybackUi();
					 
					// Update the UI for paused playback
					 if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					 {
						 // Make the playback time flash
						 if (blinkTimer != null)
							 blinkTimer.start();
					 } 
				}
			} 
			else
			if ("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand this playlist
				expandPlaylist();
			} 
			else
			if ("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED except that the playlist is not saved here, since
				// expandPlaylist asked the manager to save after expanding, and the spinner is
				// stopped at the end.
				boolean matchesList = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				
				// Load the persisted settings
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio564821_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Set previous shuffle and repeat modes into the new playlist
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					
					syncServicePlaylist(playlist);
				     
				     refreshAdapter();
				     
				     // Force the icons to be drawn again
					 updateShuffleIcon(getShuffleMode());
					 updateRepeatIcon(getRepeatMode());
					 
					 if (matchesList)
					 {
						 // Commit new playlist to playback service
						 audioService.setPlaylist(playlist);
						 audioService.startIndex = 0;
					 }
				}
				
				// Stop the refresh animation
				stopRefreshAnimation();
			}
			else
			if ("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else
			if ("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant; only an expansion error has a
				// visible effect, which is stopping the spinner.
				String stringValue = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.STATUS");
				if (stringValue != null)
				{
					// valueOf throws if the extra names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
					{
						break;
					}

					case ERROR_EXPANDING:
					{
						// Stop the refresh animation
						stopRefreshAnimation();

						break;
					}
					default:
						break;
					}
				}
			}
		}
	}
	
	// Starts the refresh animation, or defers it until the refresh item exists
	private void updateRefreshState()
	{
		// Expands the refresh item's action view to show progress. Before the menu exists, the
		// request is remembered in startProgressWhenReady and carried out by onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the refresh progress if shown and drops any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		// Stop the refresh animation
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}
	
	/**
	 * Rebuilds the control bar from the service. Without a service playing this playlist,
	 * everything resets to "no track", the seek bar is disabled and the list is redrawn. Otherwise
	 * the seek bar range, position, times and title come from the service, the progress updater is
	 * scheduled while playing, and the seek bar listener is installed.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				// Reset other UI elements
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				
				// Refresh the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The seek bar's range is the track duration, so position updates map directly
					// onto progress.
					seekBar.setMax(audioService.getDuration());
	
					// The service's title is only applied when no title view is cached yet or the
					// bar shows the placeholder. A title already on screen, such as an error
					// message, is left alone.
					if (trackTitleView == null || statusText == null 
						|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
	
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
	
					int dur = audioService.getDuration();
					if (dur != -1)
					{
						setTotalTime(TimeFormat.format(dur));
					}
					else
					{
						setTotalTime("0:00");
					}
	
					// Keep updating the seek bar while playing
					if (audioService.isPlaying())
					{
						// The first tick is a second away; progressUpdater then reposts itself
						// while playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
						
				} 
				else 
				{
					seekBar.setProgress(0);
				}
	
				// Only drags by the user move playback, and only when the service plays this
				// playlist; the elapsed time follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() 
						{
	
				    	@Override
						public final void onProgressChanged(
								SeekBar seekBar, int progress, boolean fromUser) 
						{
							if (fromUser && audioService != null) 
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								
								setCurrentTime(TimeFormat.format(progress));
							}
						}
	
						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) 
						{ }
	
						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) 
						{ }
					}
				);
	
				// Update the play and pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * Hands the current playlist to the manager through its static setter before starting the SAVE
	 * action, because the intent only carries the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564821.PlaylistManager.action.SAVE", null, this, Audio564821_PlaylistManager.class);
		intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", "Audio564821_playlist.json");
		Audio564821_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * The play and pause buttons are swapped rather than toggled. Pause is shown only when playing
	 * is true and the service plays this playlist; otherwise play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null) 
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null) 
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}		
	
	/**
	 * SEQUENTIAL, and any unknown mode, resets the drawable and uses the icon color. SHUFFLE keeps
	 * the drawable and tints it with toolbarColor so the active state stands out.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) 
	{
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) 
		{
			switch (shuffleMode) 
			{
			case SEQUENTIAL:
			default:
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the icon color. ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both finishing tinted with toolbarColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) 
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		
		if (imageView != null) 
		{
			switch (repeatMode) 
			{
			case OFF:
			default:
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				final int primaryColor = ThemeUtils.getAttrColor(Audio564821.this, R.attr.colorPrimary);
				imageView.setColorFilter(primaryColor);
				
				imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}	
	
	/**
	 * A single Toast is created lazily and reused, so quick repeated changes replace its text
	 * instead of queueing new toasts.
	 */
	private void showToast(String toastText) 
	{
		if (toastText != null && toastText.length() > 0) 
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) 
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}		

	/**
	 * The time views are found on first use and cached; missing views make these setters do
	 * nothing.
	 */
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

	/**
	 * statusText is updated even when no title view exists, so later checks still see the latest
	 * text.
	 */
	private void setTrackTitle(String value)
	{
		statusText = value;
		
		if (trackTitleView == null) 
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(value);
	}
	
	/**
	 * Blinking is only stopped when the time view exists, because making the view visible again is
	 * the point of the reset.
	 */
	private void resetBlink()
	{
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop(); 
			
			// Force the time to be visible
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() 
	{
		@Override
		public final void run() 
		{
			if (audioService != null) 
			{
				if (seekBar != null) 
				{
					int position = audioService.getPosition();
					if (position != -1) 
					{
						seekBar.setProgress(position);

						setCurrentTime(TimeFormat.format(position));
					} 
					else 
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Keep updating while playing
					if (audioService.isPlaying()) 
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	// For CacheRefreshTask
	static boolean isCacheFileReady(Audio564821 activity, String cacheFile)
	{
		// A file only counts as ready when a cache service is bound and the name is non-empty; the
		// service maps the cache file name to its path.
		if (activity.cacheService != null && cacheFile != null && cacheFile.length() > 0)
		{
			File file = new File(activity.cacheService.getPath(cacheFile));
			return file.exists();
		}
		
		return false;
	}
}
