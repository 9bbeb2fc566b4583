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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * The adapter receives this activity as both of its listener objects in refreshPlaylistAdapter,
 * and every control button in the music bar routes its clicks to onClick, so all user input to
 * this screen enters through a handful of methods below.
 */
public class Audio564846 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {

    /*
     * Static fields
     */
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing a fixed theme key.
     */
    private static AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();

    /*
     * Ringtone types
     */
    private static final int SET_RINGTONE = 1;
    /**
     * Sound types passed to setRingtoneOrSound and on to SetRingtoneService as the RINGTONE_TYPE
     * extra; getRingtoneTypeName maps each one to a display name and throws for any other value.
     */
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 4;

    /*
     * Context menu groups
     */
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context menu group ids; onContextItemSelected switches on the group id to choose the action,
     * while the item id carries the list position of the track.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * Group id for the track info entry; it shares one switch with the groups above and the
     * numeric cases 11 to 19, so its value must not collide with any of them.
     */
    private static final int TRACK_INFO = 6;

    /*
     * Dialog identifiers
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * progress dialog is up while metadata loads, then it is removed and the info dialog is shown.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /*
     * Permission request identifiers
     */
    private static final int PERMISSION_TO_SET_RINGTONE = 1;
    /**
     * Request codes given to ActivityCompat.requestPermissions and matched back in
     * onRequestPermissionsResult; each one names the sound type that is set once storage access is
     * granted.
     */
    private static final int PERMISSION_TO_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_TO_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings page; onActivityResult uses it to resume the
     * pending sound change.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys in the preferences returned by getModePreferences, holding the enum names of the repeat
     * and shuffle modes.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the activity's own preferences written by savePlaybackState; LIST_INDEX is read back
     * by refreshPlaylistAdapter to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Background color delivered by onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Player service taken from the binder in playerConnection and cleared in onDestroy; it is
     * unset until binding completes, which is why nearly every method tests it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flag and reference set by cacheConnection; code that works with the cache falls back to
     * start-service intents whenever the reference is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache-status refresh task; onStop cancels it and drops the reference.
     */
    private RefreshTask refreshTask;
    /**
     * Root view of the track info dialog, created in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog text, saved in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for every newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog rows, kept in fields so it can be saved in the bundle and redrawn
     * after recreation; a null or empty value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null only while the progress dialog is up, and saved
     * in the bundle so onCreate can tell that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    AsyncTask metadataTask;
    /**
     * Url of the last stream whose stats query failed; a stream with that url skips the network
     * query. Volatile, so a write from any thread is visible to the thread that reads it next.
     */
    volatile String lastBadStatsUrl;
    /**
     * True when the playlist comes from Audio564846_PlaylistManager rather than being built
     * directly from resources; it enables the playlist save in onStop and the ad reset in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when enableRefresh runs before the options menu exists, so onCreateOptionsMenu can start
     * the spinner once the refresh item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it becomes true only for playlists that can
     * be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; saved in the bundle and checked by onPrepareDialog
     * before it fills the view.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown here; onServiceConnected replaces it with the service's own object when
     * both describe the same playlist, so index and mode changes on one are then seen by the
     * other.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the app name's string id as not yet resolved; onCreate fills it, and it is later
     * passed to AppNameProvider.getName for share texts.
     */
    int appNameId = -1;
    /**
     * Pending sound change carried through the permission dialogs and the settings page: the
     * request code and the list position, both -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionPendingIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerMode sourceType = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated taps replace the message instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Current tints for the controls, recomputed by applyToolbarColors; the primary tint marks an
     * active shuffle or repeat mode and the secondary tint an inactive one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and the unbind in onStop; serviceStarting is
     * set as soon as onStart calls bindService so a second onStart does not bind again while the
     * connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches for the context menu entries; each is tested both when the menu is built and again
     * when one of its entries is chosen.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blink tick; the next tick shows the time view when it is true and hides it
     * when it is false.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread; used to move metadata results and dialog changes there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
     * onServiceConnected or refreshPlaylistAdapter, whichever first sees both the service and the
     * playlist, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /*
     * Connection to the audio player service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the player binds: it stores the service, redraws the controls and reconciles
        // playlists. If the service already holds a non-empty playlist that matches
        // matches, this screen adopts that object so both share index and state; if the service
        // holds nothing, it is handed this screen's playlist. A different non-empty playlist in
        // the service is left untouched. Any pending auto-play request is served last.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be this app's ServiceBinder; later steps still test
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // updateUi runs before the reconciliation below, so its checks use the playlist object
            // this screen held before possibly adopting the service's one.
            updateUi();
            // A paused session of this playlist is signalled by blinking the elapsed time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the playlist the service is already playing
                        playlist = servicePlaylist;
                        // Zeroing startIndex and turning off auto start is repeated before
                        // each hand-over of a playlist or command to the service throughout this
                        // class.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An index from the launching intent takes precedence over the generic auto-play
                // request; both are cleared after use so a later reconnect does not restart
                // playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed last so they show the modes stored in preferences, whichever
            // playlist object was kept.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /*
     * Connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Stores the cache service and tells it which files hold the shared audio cache and
            // this playlist's own cache; the second file name is specific to this screen.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio564846_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the cache listener.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /*
     * Blinks the current time while paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Tick of BlinkTimer while playback is paused: it flips the elapsed-time view between
        // visible and invisible. Example: with blinkVisible false the view is hidden and the flag
        // becomes true, so the next tick shows it again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Update the time display as the playback progresses
     */
    private Runnable progressUpdater = new Runnable() {
        // Polls the player once per second while playing; a position of -1 shows 0:00. It reposts
        // itself on the seek bar only while isPlaying() is true, so the loop ends on pause or stop
        // and also once onStop clears seekBar; updateUi starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Delegates to the static helper shared by every instance of this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564846_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: controls and list first, then restored state, then the
     * playlist, because the playlist branch calls refreshPlaylistAdapter and needs recyclerView
     * and layoutManager already set. Binding to the player happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Show toolbar with custom activity title
        setToolbarTitle(R.string.Audio564846_activity_title);

        // Inflate the music controls
        final ViewStub musicControls = findViewById(R.id.music_controls);
        // The controls are inflated from a stub; if inflation yields no view the stub is hidden,
        // and every later lookup of a control tolerates a missing view.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout;
            // onToolbarSwatchReady later finds the controls by R.id.music_controls.
            musicControls.setInflatedId(View.NO_ID);
            final View inflatedMusicControls = musicControls.inflate();
            if (inflatedMusicControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons toggles their visibility;
        // the null checks let updatePlayButtons fill them lazily as well.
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
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Use a linear layout manager
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId is -1 only before the first resolve.
        if (appNameId == -1) {
            appNameId = AppNameProvider.getDefaultId(this);
        }

        boolean restoringTrackInfo;
        // Restores the info dialog state and the flags that drive the refresh action;
        // restoringTrackInfo also becomes true when a fetch was in progress, which later
        // shortens the playlist age allowed on load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // A restored title is shown at once; updateUi later keeps it unless the title view has
            // been reset or the title is the no_track placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Handle intent from i.e. widgets
        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the service and playlist are both ready;
            // -1 means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Initialize the playlist
        if (!Audio564846_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only when the manager is idle: expandable playlists are requested from it and arrive
            // later through PlaylistManagerReceiver, while other playlists are built synchronously
            // from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio564846_track_types, R.array.Audio564846_track_files);
            if (playlistExpandable) {
                // Marks the refresh action for the menu. The load request below allows a saved
                // playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms old, but passes 0 when the
                // info dialog was open or a fetch was pending before recreation.
                needRefreshAction = true;
                // Request PlaylistManager load the saved playlist
                final long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
                final Intent loadIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.action.LOAD",
                        null, this, Audio564846_PlaylistManager.class);
                loadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME",
                        "Audio564846_playlist.json");
                loadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
                // expandPlaylist.
                startService(loadIntent);
            } else {
                // Get the playlist from resources
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with the same name, source, modes and owner class, so both
                // routes describe the same playlist.
                builder.playlistKey = "Audio564846/playlist_1005269_245788_564846";
                final Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio564846_track_files,
                        R.array.Audio564846_track_titles,
                        R.array.Audio564846_track_descriptions,
                        R.array.Audio564846_track_types);
                // Modes come from preferences so the user's shuffle and repeat choice survives
                // across launches.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                // Creates the adapter and serves any auto-play request now that a playlist exists.
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, so no second request is sent and its
            // broadcast will deliver the playlist; without a bundle the expandable flag has to be
            // recomputed here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio564846_track_types,
                        R.array.Audio564846_track_files);
            }
            // While expanding, the refresh spinner is requested; enableRefresh defers it until the
            // menu exists.
            if (Audio564846_PlaylistManager.isExpanding(this)) {
                // Make sure the refresh spinner shows while expanding
                enableRefresh();
            }
        }

        // Set volume control to stream music when music is playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ad
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Only the rotation is recorded here.
            rotation = display.getRotation();
        }
        // -1 takes the control tint from the toolbar theme; onToolbarSwatchReady repeats this with
        // the actual foreground color once it is known.
        applyToolbarColors(-1);
    }

    /**
    * Apply the toolbar colors to all music controls
    * @param primary The primary color, or -1 to take it from the toolbar theme
    */
    private void applyToolbarColors(int primary) {
        // With -1 the primary tint is left unchanged unless the theme names a custom toolbar
        // style, in which case it becomes the foreground color computed for that toolbar.
        if (primary == -1) {
            // Check for custom theme
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
            }
        } else {
            primaryColor = primary;
        }
        // The secondary tint starts equal to the primary and, with a custom toolbar theme, is
        // derived from the toolbar color and the primary; without one, active and inactive mode
        // icons share the same tint.
        secondaryColor = primaryColor;

        // Check for custom theme
        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, toolbarThemeRes),
                    primaryColor);
        }
        // Play, pause, skip buttons and the title and time texts take the primary tint; shuffle
        // and repeat get the secondary one until updateModeIcons recolors them by mode.
        final ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        final TextView timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(primaryColor);
        }

        final ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color was found, so the controls keep their current background;
        // the foreground is still applied, and applyToolbarColors treats a -1 foreground as a
        // request to use the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /*
     * Build the analytics event name
     *
     * @return event name
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a preference change made while stopped takes effect.
        sourceType = PodcastPreferences.getPlayerMode(this);

        // Start and bind the player service when needed
        if (!serviceBound && !serviceStarting) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again; onStop clears it after unbinding.
            serviceStarting = true;
            final Intent intent = new Intent("com.Torravel.LaguDidiKempotPopuler.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection result
            // arrives in playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Make sure our receivers are registered
        if (audioServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so they only hear broadcasts sent within
            // this app; each is created once per start, and onStop unregisters and nulls it so the
            // next onStart registers a fresh one.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.Torravel.LaguDidiKempotPopuler.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Results from SetRingtoneService arrive on this receiver.
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Replies from this screen's playlist manager: loaded, not loaded, saved, expanded or
        // error.
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws the controls with whatever service state is known; before binding completes this
        // shows the idle state.
        updateUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Only screens whose playlist comes from the manager reset the ad helper when
            // returning from the stopped state.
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

        // Save playback state
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio564846_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is written when the screen leaves view, but not while the manager is
            // already saving or expanding.
            savePlaylist();
        }

        // Cancel refresh task
        if (refreshTask != null) {
            // Cancelling with true allows the background thread to be interrupted; doInBackground
            // also checks isCancelled between items.
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbind from Player service
        if (serviceBound || serviceStarting) {
            // Unbinding resets both flags so the next onStart binds again; audioService itself is
            // kept until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Clean up UI
        trackTitleView = null;
        // Dropping the cached views ends the progress loop, which stops when seekBar is null, and
        // makes updateUi and setTrackTitle look the views up again.
        seekBar = null;
        // Stops the refresh spinner and clears any deferred start request.
        disableRefresh();
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and forgotten before the activity is torn down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingTrackItem is only written while a fetch is under way; its presence on restore
        // tells onCreate that the info flow was active.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The failed stream url is kept so a recreated activity still skips re-querying that
        // stream.
        bundle.putString("LastBad7Html", lastBadStatsUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollviewLayout = trackInfoView.findViewById(R.id.scrollview);
                if (scrollviewLayout != null) {
                    trackInfoScrollY = scrollviewLayout.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * Ask the PlaylistManager to expand the playlist from the resource files
     */
    private void expandPlaylist() {
        // Rebuilds the playlist from resources in the background. A playlist carrying this
        // screen's name, modes and owner but no added tracks is handed to the manager first, then
        // the intent gives it the resource array ids and the file to write, with
        // SAVE_AFTER_EXPANDING so the result is stored. The reply arrives as PLAYLIST_EXPANDED or
        // ERROR.
        final Intent expandIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.action.EXPAND", null,
                                               getApplicationContext(), Audio564846_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio564846/playlist_1005269_245788_564846";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio564846_PlaylistManager.setCurrentPlaylist(builder.build());

        // Extras used for player activities that can expand resource files
        expandIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio564846_track_files);
        expandIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio564846_track_titles);
        expandIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio564846_track_descriptions);
        expandIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio564846_track_types);
        expandIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME",
                              "Audio564846_playlist.json");
        expandIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Starts the refresh spinner now, or defers it until the menu exists.
        enableRefresh();
    }

    /*
     * Creates or refreshes a PlaylistAdapter with new playlist
     */
    private void refreshPlaylistAdapter() {
        // Returns early before onCreate has set up the list.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context and both listeners;
        // later calls only swap the playlist inside the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio564846));
        } else {
            // Replace the playlist
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore scroll position
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 when
        // nothing was saved.
        if (preferences != null) {
            final int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a bound service, and only starts a track when the
        // service is stopped or paused on a different playlist, so an active session of this
        // playlist is not restarted. Example: AutoPlayTrack 3 with the service paused on this same
        // playlist leaves playback alone but still clears the index.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else {
                    // Without a pending request there is nothing more to do.
                    if (!autoPlayPending) {
                        return;
                    }
                    final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                }
                // Cleared whenever a service was present, even when no track was started.
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if ((position < 0)) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Play track at the specified index in the playlist
     *
     * @param index
     */
    private void playTrackAt(int index) {
        // Moves the local index first, then looks the item up through the adapter; nothing is sent
        // unless the adapter returns an item and the service is bound. The service gets this
        // playlist and a play intent carrying the index, and the cached title view is dropped so
        // the next updateUi rewrites the title.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track = (adapter != null ? adapter.getItem(index) : null);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                final Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Start at selected track
                audioIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", index);
                startService(audioIntent);
                // Force UI to show the new track title
                trackTitleView = null;
                // Bind to player service so we can manage it
                if (!serviceBound) {
                    // If the connection flag is down while a service reference remains, for
                    // example after onServiceDisconnected, the screen binds again with the play
                    // intent; otherwise it redraws at once.
                    serviceStarting = true;
                    bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateUi();
                }
            }
        }
    }

    /*
     * Preferences holding the repeat/shuffle modes set by the user
     */
    private SharedPreferences getModePreferences() {
        // Mode preferences live in this named file, separate from the activity's own
        // getPreferences(Context.MODE_PRIVATE) file that holds the scroll and track state.
        return getSharedPreferences("com.Torravel.LaguDidiKempotPopuler.AudioActivity", Context.MODE_PRIVATE);
    }

    /*
     * Set the repeat mode
     *
     * @param repeatMode
     *
     * @param repeatMessage
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage) {
        // Applies the mode to the service, this playlist, the icon and the stored preference in
        // that order; commit writes synchronously, so a getRepeatMode call right after sees the
        // new value. The toast is skipped for a null or empty message, as passed by the menu
        // entries.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((repeatMessage != null) && (repeatMessage.length() > 0)) {
            showToast(repeatMessage);
        }
    }

    /*
     * Set the shuffle mode
     *
     * @param shuffleMode
     *
     * @param shuffleMessage
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local playlist is reshuffled every time shuffle is chosen.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's copy gets the mode too; it is reshuffled only when there is no local
        // playlist or hasSameOrder reports an order different from the local one, otherwise the
        // local shuffle is left to stand.
        final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((shuffleMessage != null) && (shuffleMessage.length() > 0)) {
            showToast(shuffleMessage);
        }
    }

    /*
     * Get the playlist repeat mode
     *
     * @return repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            // Reads the stored enum name, defaulting to OFF; Enum.valueOf throws
            // IllegalArgumentException for a name that matches no constant. The fallbacks to the
            // playlist, the service and then OFF only apply when no preferences object is
            // returned.
            repeatMode = Playlist.RepeatMode.valueOf(
                             preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            // If there is none, use this activity's playlist or the playing AudioService
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /*
     * Get the playlist shuffle mode
     *
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            // Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                              preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            // If there is none, use this activity's playlist or the playing AudioService
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
    * Save list position and playlist state in SharedPreferences
    */
    private void savePlaybackState() {
        // Stores the first completely visible row, using 0 when none is fully visible and
        // NO_POSITION comes back, plus the playlist's state name and current index; nothing is
        // saved before the layout manager exists.
        if (layoutManager != null) {
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION) {
                firstItemPosition = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstItemPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced onto the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested earlier
        // through enableRefresh starts here now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                enableRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked submenu entries follow the stored modes.
        // Any shuffle mode other than SEQUENTIAL checks the on entry, and any repeat mode other
        // than ONE_TRACK and ALL_TRACKS checks off.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                shuffleMode = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                              : R.id.shuffle_mode_on);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatSubItem = subMenu.findItem(menuId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for handled items and otherwise passes the item to the superclass; the
        // shuffle entries leave handled false, so they also reach the superclass after changing
        // the mode.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh:
                // Refresh saves the scroll position and track state, then rebuilds the playlist
                // from resources.
                savePlaybackState();
                // Re-extract the playlist from resources
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices are ignored while there is no playlist.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String theShareText = "";
                // With a prepared player the text comes from the service: the now-playing text
                // unless it is the no_track placeholder, then a space and the url when the current
                // item is shareable. Example: now playing Song A with a shareable url gives the
                // listening_to text for Song A, a space, and the url.
                if ((audioService != null) && audioService.hasTrack()) {
                    final String stationTitle = audioService.getNowPlayingText();
                    if ((stationTitle != null) && (stationTitle.length() > 0)) {
                        if (!stationTitle.equals(getString(R.string.no_track))) {
                            theShareText = getString(R.string.listening_to, stationTitle);
                        }
                    }
                    final AudioItem trackItem = audioService.getCurrentItem();
                    final boolean shareable = (trackItem != null && trackItem.hasUrl());
                    if (shareable) {
                        if (theShareText.length() > 0) {
                            theShareText += " ";
                        }
                        theShareText += trackItem.url;
                    }
                } else {
                    // Without a prepared player the playlist's current item is described instead,
                    // provided an index is set.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            theShareText = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                // Falls back to naming the app when nothing else produced text.
                if (theShareText.length() == 0) {
                    theShareText = getString(R.string.listening_to, AppNameProvider.getName(this, appNameId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, theShareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop reaches the service as a start-service intent carrying its stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True if service is playing this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False until both the service and the playlist exist; otherwise Playlist.matches
        // against the service's playlist decides. Control updates, button routing and all
        // AudioServiceReceiver handling hinge on this check.
        return (audioService != null && playlist != null)
               && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        // No entries are added for a missing playlist or an invalid row.
        if (playlist != null) {
            if (!playlist.isValidIndex(position)) {
                return;
            }
        } else {
            return;
        }
        final AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // Every entry uses the list position as its item id and the action as its group id;
            // onContextItemSelected reads them back the same way.
            menu.add(TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices that report a phone type.
        if (contextRingtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (contextNotificationEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
                     R.string.audio_context_menu_notification_sound);
        }
        if (contextAlarmEnabled) {
            menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the list position set in buildContextMenu; -1 passes the item to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Each group maps to one action on the track at that position; unknown groups go to the
        // superclass and all others return true.
        switch (item.getGroupId()) {
            case TRACK_INFO:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLive();
                        // Showing the progress dialog is what starts the fetch: onPrepareDialog
                        // reads pendingTrackItem and launches the matching task.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_RINGTONE:
                if (contextRingtoneEnabled) {
                    // Write-settings access is checked first: when held, the storage check follows
                    // at once; otherwise the user is sent to the settings page and
                    // onActivityResult resumes with the same code and position.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_TO_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TO_SET_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_TO_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TO_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_TO_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TO_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Share the item at this position
                            String theShareText = describeItem(track);
                            // A track that yields no text falls back to naming the app; a missing
                            // track or playlist shows an error and nothing is shared.
                            if (theShareText.length() == 0) {
                                theShareText = getString(R.string.listening_to,
                                                         AppNameProvider.getName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, theShareText);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download then play: a PendingIntent for AudioService's play action is prepared with
            // the track index, playlist id, manager prefix, title and a nested PendingIntent that
            // reloads the saved playlist file, and it is handed to the cache service with the
            // download request. Streams and items that are not downloadable are skipped.
            case 11:
                // Download the item at this position and play it when complete
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // PendingIntents that differ only in extras would otherwise match an
                        // existing one and reuse its extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist plist = playlist;
                        final String title = track.title;
                        final Intent autoPlayIntent = new Intent(
                            "com.Torravel.LaguDidiKempotPopuler.audio.action.PLAY",
                            null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            autoPlayIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_ID", plist.id);
                        }
                        autoPlayIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio564846_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TITLE", title);
                        }
                        final Intent managerIntent = Audio564846_PlaylistManager
                                                         .createLoadIntent(this, "Audio564846_playlist.json");
                        autoPlayIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                        final PendingIntent autoPlayPendingIntent = PendingIntent
                                                                   .getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // Uses the bound cache service directly when available, otherwise
                            // sends the same request as a DOWNLOAD intent with AUTOPLAY set and
                            // the PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.url, false, true,
                                                                autoPlayPendingIntent);
                            } else {
                                final Intent audioDownloadIntent = new Intent(
                                    "com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                audioDownloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI",
                                                             track.url);
                                audioDownloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", true);
                                audioDownloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY_INTENT",
                                                             autoPlayPendingIntent);
                                startService(audioDownloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the item at this position
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        // Plain download with the same skip rules; through an intent it carries
                        // AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.url);
                        } else {
                            final Intent audioDownloadIntent = new Intent(
                                "com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            audioDownloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI",
                                                         track.url);
                            audioDownloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", false);
                            startService(audioDownloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download of the item at this position
                if (playlist != null && audioCacheService != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                    }
                }
                break;
            // Both entries start the track at this position.
            case 14:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track to the beginning
                if (audioService != null && playlist != null) {
                    boolean doNotify = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        doNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        doNotify = true;
                    }
                    if (doNotify) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file of the item at this position
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.url);
                        } else {
                            final Intent audioDeleteIntent = new Intent(
                                "com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            audioDeleteIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", track.url);
                            startService(audioDeleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /*
     * Request permission prior to setting a ringtone, alarm, or notification sound
     */
    private void requestStoragePermission(int checkCode, int index) {
        // Code and position are stored first because the rationale dialog and
        // onRequestPermissionsResult need them after this call returns.
        permissionRequestCode = checkCode;
        permissionPendingIndex = index;
        // Three outcomes: not granted with a rationale due, the dialog is shown and its OK button
        // requests the permission; not granted otherwise, the system prompt opens directly;
        // already granted, the sound is set now and the pending state cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio564846.this,
                                                                  new String[] {
                                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                  }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button or any other one drops the pending change.
                                permissionRequestCode = -1;
                                permissionPendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionPendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] {
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                  }, checkCode);
            }
        } else {
            // Permission has already been granted
            switch (checkCode) {
                // Maps the permission code to the sound type: code 1 to SET_RINGTONE (1), 2 to
                // SET_NOTIFICATION_SOUND (2) and 3 to SET_ALARM_SOUND (4).
                case PERMISSION_TO_SET_RINGTONE:
                    setRingtoneOrSound(index, SET_RINGTONE);
                    break;
                case PERMISSION_TO_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(index, SET_NOTIFICATION_SOUND);
                    break;
                case PERMISSION_TO_SET_ALARM_SOUND:
                    setRingtoneOrSound(index, SET_ALARM_SOUND);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionPendingIndex = -1;
        }
    }

    /*
     * Show a dialog explaining why a permission is needed
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that switches on which button was pressed; dismissing
        // with back or an outside tap goes to the cancel listener instead.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Sets the sound only when the first result is granted, using the position stored before
        // the request; the pending state is cleared for every request code afterwards, including
        // codes passed to the superclass.
        switch (requestCode) {
            case PERMISSION_TO_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionPendingIndex, SET_RINGTONE);
                }
                break;
            }
            case PERMISSION_TO_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionPendingIndex, SET_NOTIFICATION_SOUND);
                }
                break;
            }
            case PERMISSION_TO_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionPendingIndex, SET_ALARM_SOUND);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionPendingIndex = -1;
    }

    /*
     * Ask the user to allow this app to modify system settings
     */
    private void requestWriteSettingsPermission(int checkCode, int index) {
        // Stores the pending change, then explains the need before opening the system page; the
        // outcome returns through onActivityResult with REQUEST_WRITE_SETTINGS.
        permissionRequestCode = checkCode;
        permissionPendingIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent settingsIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names the package whose write-settings switch the page
                        // shows.
                        settingsIntent.setData(Uri.parse("package:com.Torravel.LaguDidiKempotPopuler"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionPendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionPendingIndex = -1;
            }
        });
    }

    /*
     * Returns true if this activity has permission to write settings
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 there is no runtime check, so true is returned; from 23 on
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /*
     * Show the track info dialog on the UI thread
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Called when a fetch finishes: the task references are cleared at once, and the dialog
        // work is posted to the handler so it runs on the UI thread whichever thread the callback
        // came from. The progress dialog is removed before the info dialog is shown.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // only fills the view when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }
    }

    private boolean isNewUrl(String url) {
        // True for a non-null url that differs from the stream whose stats last failed.
        return (url != null && !url.equals(lastBadStatsUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once; later showDialog calls reuse it and only
        // onPrepareDialog runs again.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its rows and scroll view.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                   new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialogInterface, int which) {
                           // OK and cancel both mark the dialog closed, so it is neither refilled
                           // nor saved as open.
                           showingTrackInfo = false;
                       }
                   })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the fetch reports no progress; cancelling while a task runs
                // stops it and discards the dialog so the next request builds a fresh one.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface unused) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs every time a managed dialog is shown: for the info dialog it fills each row from
        // the stored fields, and for the progress dialog it starts the fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView == null) {
                        break;
                    }
                    // A missing title shows the placeholder text instead of an empty line.
                    TextView text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    // Set artist
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        // Each optional row has a heading, a divider and a text: all three show
                        // when the value is non-empty and all three are hidden otherwise.
                        // For a stream, setTrackInfo clears artist, album and year, so on that
                        // path only the listener stats and description rows can appear.
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    // Only the description row restores the scroll offset, posted so it runs after
                    // the text is laid out; without a description the offset is not reapplied.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Restore scroll position
                            final ScrollView scrollview = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Streams query listener stats unless this url's last query failed, in which
                    // case the dialog opens with empty stats and no network call.
                    if (item.type.isLive()) {
                        // Internet radio streams: fetch the listener stats
                        if (isNewUrl(item.url)) {
                            pendingTrackItem = item;
                            // On success the stats are passed on; on failure the url is remembered
                            // and the dialog still opens, with empty stats.
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio564846StreamStatsCallback(this, item));
                            metadataTask = streamInfoTask;
                            // break ends the case here, so the empty-stats call below only runs
                            // for a url whose query already failed.
                            streamInfoTask.execute(new String[] {item.url});
                            break;
                        }
                        showTrackInfo(item, ListenerStats.empty());
                        break;
                    }
                    // Non-stream items read their metadata either from packaged assets or from the
                    // url, and both paths open the dialog with the tags the task read.
                    pendingTrackItem = item;
                    final TrackInfoListener readyCallback = new Audio564846TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(readyCallback);
                        metadataTask = assetInfoTask;
                        try {
                            final String url = item.url;
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist's folder when one is set.
                            // Example: folder audio and url song.mp3 open audio/song.mp3; a null
                            // or empty folder opens the url as it is.
                            final String filename = (assetFolder != null) && !"".equals(assetFolder)
                                    ? assetFolder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened the dialog still opens with the item's
                            // own fields; the task is dropped first so the cancel listener has
                            // nothing to cancel.
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio564846EmptyTrackInfo(this, item));
                            }
                        }
                        break;
                    }
                    final UrlInfoTask urlInfoTask = new UrlInfoTask(readyCallback);
                    metadataTask = urlInfoTask;
                    urlInfoTask.execute(new String[] {item.url});
                } else {
                    // With nothing pending, the progress dialog is removed in a posted runnable
                    // that tells no track info could be had.
                    if (handler != null) {
                        handler.post(new Audio564846TrackInfoError(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // On return from the settings page the pending change continues with the storage
                // check if write access is now held and a code and position are still stored;
                // otherwise it is dropped.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1
                            && permissionPendingIndex != -1) {
                        requestStoragePermission(permissionRequestCode, permissionPendingIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionPendingIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Returns true if this Android device has telephony
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        // Defaults to true when no TelephonyManager is returned; otherwise any phone type except
        // PHONE_TYPE_NONE counts as telephony.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /*
     * Set the track at the given position as ringtone, notification or alarm sound
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {
        // Make sure external storage is available
        final String state = Environment.getExternalStorageState();
        // Checks in order: mounted external storage, a playlist, a valid index, a non-stream item
        // and, for a ringtone, telephony; each failure shows a toast naming the sound type or the
        // error.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Streams cannot be used
                    if (item.type.isLive()) {
                        final String message = getString(R.string.unable_to_set_live_stream,
                                                         getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == SET_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's asset folder and the sound
                    // type; its result comes back as a local broadcast to SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    // Send extras for the AudioItem and the type of sound
                    intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                    intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                              getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Determine the name that describes the ringtone or sound being set
     * @param ringtoneType
     * @return The name of the type of sound
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName;
        switch (ringtoneType) {
            case SET_ALARM_SOUND:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            case SET_NOTIFICATION_SOUND:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case SET_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            default:
                // Any value other than the three sound types throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /*
     * Describe an AudioItem for outgoing messages
     *
     * @param item The item to describe
     */
    private String describeItem(final AudioItem item) {
        // Builds the title with its details in parentheses, then the url when shareable, and wraps
        // the whole in the listening_to string. Example: title Song, album A, no artist, year 1999
        // gives Song (A, 1999); with only an artist B it gives Song (B). An untitled track is
        // described by its url alone, and a null item by an empty description.
        String description = "";
        if (item != null) {
            String theTrackTitle = item.title;
            if ((theTrackTitle != null) && (theTrackTitle.length() > 0)) {
                final String theAlbum = item.album;
                final String theArtist = item.artist;
                final String theYear = item.year;
                final boolean hasAlbum = (theAlbum != null) && (theAlbum.length() > 0);
                final boolean hasArtist = (theArtist != null) && (theArtist.length() > 0);
                final boolean hasYear = (theYear != null) && (theYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    theTrackTitle += " (";
                    // Details keep a fixed order of album, artist, year, comma separated,
                    // including only the parts that are present.
                    if (hasAlbum) {
                        theTrackTitle += theAlbum;
                        if (hasArtist) {
                            theTrackTitle += ", " + theArtist;
                        }
                        if (hasYear) {
                            theTrackTitle += ", " + theYear;
                        }
                    } else if (hasArtist) {
                        theTrackTitle += theArtist;
                        if (hasYear) {
                            theTrackTitle += ", " + theYear;
                        }
                    } else if (hasYear) {
                        theTrackTitle += theYear;
                    }
                    theTrackTitle += ")";
                }
                if (item.hasUrl()) {
                    if (theTrackTitle.length() > 0) {
                        theTrackTitle += " ";
                    }
                    theTrackTitle += item.url;
                }
                description = theTrackTitle;
            } else {
                final String trackUrl = item.url;
                if (trackUrl != null) {
                    if (trackUrl.length() > 0) {
                        description = item.url;
                    }
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(final View view) {
        // All control buttons are told apart by view id; their actions reach the service as
        // start-service intents.
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts at the playlist's current
                    // index, or 0 with no playlist; unlike playTrackAt it needs no adapter item.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent audioIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Start at the current position
                    audioIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When this playlist is the one playing, prev and next are sent to the service;
                // otherwise only the local index moves and the list is redrawn, so the next play
                // starts from the new position.
                if (isPlayingThisPlaylist()) {
                    // If this playlist is playing, use the buttons to change tracks
                    startService(new Intent(audioService.getPreviousAction(),
                                            null, this, audioService.getClass()));
                } else {
                    // Otherwise, only move the playlist position
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // If this playlist is playing, use the buttons to change tracks
                    startService(new Intent(audioService.getNextAction(),
                                            null, this, audioService.getClass()));
                } else {
                    // Otherwise, only move the playlist position
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (repeatMode) {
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
    }

    /*
     * Enable the refresh spinner when expanding the playlist
     */
    private void enableRefresh() {
        // With the menu item present the spinner starts now; otherwise the request is remembered
        // in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /*
     * Disable the refresh spinner when done expanding the playlist
     */
    private void disableRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels any deferred start.
        startProgressWhenReady = false;
    }

    /*
     * updateUi - updates activity UI with current state
     */
    private void updateUi() {
        // The seek bar is looked up on every call because onStop clears it. Controls are live only
        // while the service plays this playlist; anything else resets them to the idle look with
        // the no_track title.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are only read from a prepared player; otherwise the bar
                // sits at 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was reset, no title was stored yet,
                    // or the placeholder is showing, so a newer title set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means unknown and shows 0:00 with the bar at 0.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Update the seekbar while the player is playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater, which keeps reposting itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; only user drags act, seeking the service
                // when it plays this playlist and updating the time text either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                // Returns here so the idle reset below is skipped.
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Disable the seekbar if not playing this playlist
            seekBar.setEnabled(false);
            // Idle state also stops any blinking and redraws the list.
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /*
     * Save the playlist so settings and status are saved
     */
    private void savePlaylist() {
        // Hands the current playlist to the manager through its static holder and asks it to write
        // the file; the reply is PLAYLIST_SAVED or ERROR.
        final Intent saveIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.action.SAVE", null,
                                             this, Audio564846_PlaylistManager.class);
        saveIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", "Audio564846_playlist.json");
        Audio564846_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /*
     * Update the play and pause buttons for current state
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when the service is playing and is
        // on this playlist. Example: a different playlist playing in the service still shows play
        // here.
        boolean playbuttonsVisible = true;
        if (isPlaying && isPlayingThisPlaylist()) {
            playbuttonsVisible = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playbuttonsVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbuttonsVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * Update the shuffle indicator image and color
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SHUFFLE keeps the current image with the active tint; SEQUENTIAL and any other value
            // restore the shuffle image with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /*
     * Update the repeat indicator image and color
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // OFF shows the repeat image inactive, ONE_TRACK the repeat-one image active, and
            // ALL_TRACKS the repeat image active.
            switch (repeatMode) {
                case OFF: {
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /*
     * Show Toast with message
     *
     * @param message
     */
    private void showToast(String message) {
        // Null or empty messages show nothing; the Toast is created once and only its text changes
        // on later calls.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Update the total time display
     */
    private void setTotalTime(String time) {
        // Time and title views are looked up lazily and cached; the title view cache is cleared by
        // onStop and playTrackAt so it is found again.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /*
     * Update the current time display
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /*
     * Update the track title display
     */
    private void setTrackTitle(final String title) {
        // statusText is updated even when no view exists, so the saved state and the no_track
        // comparisons stay current.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /*
     * Stop blinking and make sure current time indicator is showing
     */
    private void showCurrentTime() {
        if (blinkTimer != null) {
            // Stops the timer only when the time view exists, and leaves the view visible so
            // stopping during the hidden phase does not leave it hidden.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * Returns true if the cached file exists
     */
    private boolean cachedFileExists(String fileName) {
        // Needs the bound cache service to resolve the file path; a null or empty name counts as
        // absent.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /*
     * Fill the track info fields from the item and the stream's listener stats
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        // Real stats put the song title below the track title after a blank line and build the
        // listener block line by line. Example: a stream titled Radio playing Song X gives Radio,
        // two line separators, then Song X; the block lists online or offline status, current and
        // unique listeners, peak, maximum and bitrate.
        if (stats != null && stats != ListenerStats.empty()) {
            final String separator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // A stream has no artist, album or year tags, so those rows are hidden in the info dialog;
        // the description comes straight from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*
     * Reset the seekbar and current time
     */
    private void resetSeekBar() {
        // Fetches the bar again if onStop cleared it.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /*
     * Blink the current time while paused
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /*
     * Keep the service's playlist position and state in the new playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carries the service's position and state over to a freshly loaded or expanded playlist
        // before the service is switched to it. If the service already holds the current playlist
        // object the index is left alone; if it holds an unrelated playlist nothing changes at
        // all. Otherwise the index is kept when it still points at the service's current item, and
        // else that item is searched by identity and then by url.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index 4 still holds the playing item, so 4 is kept; if
                    // it is -1 or holds another item, the playing item's position in the new list
                    // is used, then its url's position, and -1 when neither matches.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Search for the item now playing in the new playlist
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An unmatched or out-of-range index leaves the new playlist's own index as it
                    // was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist that was not
                // rejected above.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service is switched to the new playlist in every case except the early return.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /*
     * Update shuffle and repeat indicators
     */
    private void updateModeIcons() {
        // Both icons follow the stored preferences, not the playlist object.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * BroadcastReceiver class to receive results from set ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * BroadcastReceiver class to receive results from Playlist Manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both take the manager's current playlist, apply the stored modes,
         * sync the service and redraw; LOADED also writes the result back and refreshes the
         * controls, while EXPANDED relies on the expand request's save flag and stops the spinner.
         * NOT_LOADED starts an expansion from resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service is updated only when it has no
                // playlist or its playlist matches the one this screen held until now. Example: a
                // service playing an unrelated playlist keeps it.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Repeat and shuffle modes are set per activity
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio564846_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Save with loaded settings
                    savePlaylist();
                    // Pushes the new playlist to the service again after the sync, with retries
                    // reset.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Make sure UI is correct for state
                    updateUi();
                    // Resumes blinking for a paused session of this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, expand it from resources
                expandPlaylist();
            } else if ("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio564846_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Populate list
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                disableRefresh();
            } else if ("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.Torravel.LaguDidiKempotPopuler.Audio564846.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error stops the spinner; load and save errors are ignored
                    // here. The STATUS extra must name a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            disableRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /*
     * BroadcastReceiver class to receive results from audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service is on this screen's playlist, so another
         * playlist's events never reach these controls; after any state change the list is
         * redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Our playback UI only responds to our audio service
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.Torravel.LaguDidiKempotPopuler.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.STATE");
                intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's now-playing title, the pause button and a
                    // zeroed bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and shows play; a real title is blanked, while the
                    // no_track placeholder is left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        showCurrentTime();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the current track display when stopped
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full updateUi, which also restarts the once-a-second updater.
                    case Playing:
                        updateUi();
                        updatePlayButtons(true);
                        showCurrentTime();
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar position
                if (seekBar != null) {
                    // Position pushes from the service move the bar and the time text; 0 is used
                    // when the extra is missing.
                    final int progress = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                                        .getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. Non-empty text arriving while the service is
                // stopped is blanked unless the placeholder is showing, which keeps a stopped
                // player from displaying an old title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // Ignore stale now playing text when stopped
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.ERROR".equals(action)) {
                // Errors replace the track title with the service's message.
                String errorMessage = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * Updates the cache status of the playlist items
     */
    final class RefreshTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Must be set before execute, since both callbacks read the activity through it.
         */
        Audio564846 activity;

        @Override
        protected final void onPostExecute(Boolean updateAdapter) {
            // The adapter is redrawn only when the task completed, found a change and the list
            // still exists.
            if (!isCancelled() && updateAdapter.booleanValue() && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist, stopping early on cancel, and reconciles each tracked cache entry
         * with the file on disk; it returns whether any row's status changed. It reads the
         * activity's fields from the background thread.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean updateAdapter = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Cache settings are read once per run.
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoCache = CachePreferences.isAutoQueueEnabled();
                // With a service bound, the service's current track is also marked; without one
                // only the pin and download checks run.
                if (activity.audioService != null) {
                    final boolean isActivePlaylist = activity.playlist
                                                     .matches(activity.audioService.getPlaylist());
                    // When another playlist is active, isSameAs is tested against
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem serviceTrack = isActivePlaylist ? activity.audioService
                                                   .getCurrentItem() : AudioItem.empty();
                    final int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        final AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String url = playlistItem.url;
                            final boolean isServiceTrack = playlistItem.isSameAs(serviceTrack);
                            if (activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone; a downloaded, unpinned entry is pinned if its file exists
                                // and reset to NONE otherwise. Example: with caching disabled, a
                                // pinned entry whose file is present is unpinned and the adapter
                                // is flagged for redraw.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Unpin the item
                                        activity.audioCacheService.setPinned(url, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // With auto-cache on, queued downloadable non-stream items start
                                // downloading; a PLAYING or STREAMING mark on any row that is not
                                // the service's current track is changed to STOPPED.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    // Start auto cache download
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                                        activity.audioCacheService.download(playlistItem.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isServiceTrack)) {
                                    // Clear obsolete status
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updateAdapter = true;
                                }
                            }
                            // Update the status of the track the service is on
                            if (isActivePlaylist && isServiceTrack) {
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; when the player is neither, the loop
                                // moves on without flagging a redraw.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pin and download checks run; entries that are
                    // already consistent are skipped with continue, and every other tracked entry
                    // flags a redraw.
                    final int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        final AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String url = playlistItem.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updateAdapter);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
