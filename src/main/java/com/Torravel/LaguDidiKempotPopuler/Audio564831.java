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
 * The activity is its own item click, long click and view click listener, so the adapter and the
 * control buttons wired in onCreate all report back to onItemClick, buildContextMenu and onClick.
 */
public class Audio564831 extends AndromoActivity
        implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener,
            View.OnClickListener
{
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable just
     * delegates to it with the fixed key "material".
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
        // The parent class names come from a string-array resource, so the list is fixed at build
        // time rather than computed.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio564831_activity_title);
    }

    /**
     * Overridden with an empty body and without calling super, so whatever the base class would do
     * when the user leaves via Home is skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Called by the base class to install the layout; the stub and view ids looked up in
        // onCreate and applyToolbarTheme all come from audio_main and the layouts it pulls in.
        setContentView(R.layout.audio_main);
    }

    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and unregistered
     * in onStop, so the broadcasts they handle stay inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means the app name resource has not been chosen yet; onCreate fills it from
     * AppNameProvider, and both share paths fall back to a "listening to" text built from that
     * name.
     */
    int shareAppNameRes = -1;

    /**
     * Together with permissionTrack, remembers which sound action (1 ringtone, 2 notification, 3
     * alarm) and which track index wait on a permission prompt; both go back to -1 once the prompt
     * is answered, declined or cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart; the intents built in this class still
     * pass 0 as the player type extra.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new shuffle or repeat message replaces the
     * text of the visible toast instead of queueing another one.
     */
    private Toast toast = null;
    private int toolbarSwatchColor;
    /**
     * An ARGB colour with alpha 0xDF over white, used for the controls until applyToolbarTheme
     * replaces it; inactiveColor starts equal and is later derived from the theme's icon colour.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * serviceBound turns true only inside onServiceConnected, while serviceBindRequested turns
     * true as soon as bindService is called; onStart checks both so it never binds twice, and
     * onStop unbinds if either is set, even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Runs on the main thread once the bound AudioService is reachable; it syncs the playlist
     * between activity and service and then starts any track that was requested before the binding
     * completed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object; if get() yields null the
            // checks below leave the playlist untouched and only the flags and controls are
            // updated.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Updating the controls first reflects whatever the service is already doing, for
            // example a track still playing from before the activity was recreated.
            updateControls();

            // If the service is already paused on this screen's playlist, the blinking timer is
            // restarted so the current-time label flashes just as it does after a live Paused
            // broadcast.
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply receives ours; startIndex 0
                // and setAutoStart(false) make sure that handing it over does not begin playback
                // by itself.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // When the service already holds a matching playlist, the activity adopts the
                    // service's object so both share one current index and playback state, and the
                    // adapter is pointed at that object too; a non-matching service playlist is
                    // left alone and keeps playing.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; it is
                // played once, then reset to -1, and refreshPending is cleared as well so track 0
                // is not started on top of it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons are drawn from the stored preferences, not from the service, so they match
            // what getShuffleMode and getRepeatMode return everywhere else.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // the null checks elsewhere do not detect a lost service.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection, the shared cache file is selected first and this screen's own cache file is
     * then merged into it; the order of those two calls decides which file is the target of the
     * merge.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio564831_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Losing the cache service also drops cacheApi, so code reading it sees null until a
            // new connection is made.
            cacheApi = null;
        }
    };

    /**
     * Cancelled and dropped in onStop so a sync started for this screen does not keep running
     * after it leaves the foreground.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean enabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each tick applies the current blinkVisible value and then flips it, so the time label
     * alternates: blinkVisible starts false, the first tick hides the label and sets the flag
     * true, the second tick shows it again. It runs while playback is paused and is halted by
     * stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The label may not have been looked up yet, in which case the tick does nothing and
            // the flag does not flip.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while audio plays, copying the position in milliseconds into
     * the seek bar and the current-time text; it stops rescheduling itself as soon as isPlaying
     * reports false or the seek bar has been cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int position = audioService.getPosition();
                // The service reports -1 when it has no position; the text then shows "0:00"
                // instead of a formatted negative time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Posting on the seek bar runs the next update on the UI thread about 1000 ms
                    // later; the chain ends by itself when this branch is skipped.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Filled by onCreateDialog for the track info dialog and read by onSaveInstanceState to
     * capture the dialog's scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved and restored with the instance state and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are what the track info dialog shows; they survive recreation through
     * the saved instance state, so the dialog can be rebuilt after rotation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info lookup is pending; saved as a Parcelable so a rotation during the
     * lookup restarts it, and cleared when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled in onDestroy or when the progress dialog is cancelled,
     * and cleared once its result is delivered.
     */
    AsyncTask trackInfoTask;
    /**
     * A stream URL whose statistics lookup is recorded as bad; isNewUrl compares against it so the
     * same URL is not queried again. It is volatile because it can be written from a callback on
     * another thread, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadStatsUrl;

    /**
     * True when the track resources must be expanded by the playlist manager rather than built
     * directly; it decides whether the playlist is saved in onStop and whether the ad is refreshed
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once the service and playlist are both available; both
     * consumers clear it after use.
     */
    private boolean refreshPending;
    /**
     * Set while the activity is retained across a configuration change and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Null until the options menu exists or when the refresh action has been removed;
     * showRefreshProgress uses it to expand the refresh item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can show
     * it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * -1 means no track waits to be played automatically; any other value is a track index taken
     * from the launching intent.
     */
    private int autoPlayTrack = -1;
    /**
     * These switches gate the share, ringtone, notification and alarm entries in both the context
     * menu and the handlers that act on them.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * True while the track info dialog is up; onCreate then asks the playlist manager for a
     * playlist no older than 0 ms.
     */
    boolean showingTrackInfo;

    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run on the UI thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio564831_activity_title);

        // The music controls are inflated from a stub; setInflatedId(View.NO_ID) lets the inflated
        // root keep the id declared in its own layout, and the stub is hidden if inflation
        // produced nothing.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
        // often; the other buttons only need their click listener, which routes every tap to
        // onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so notifyDataSetChanged calls here do not trigger a relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is resolved once; an earlier value other than -1 is kept.
        if (shareAppNameRes == -1)
            shareAppNameRes = AppNameProvider.getDefaultId(this);

        boolean savedShowingTrackInfo = false;
        // Restores the state written by onSaveInstanceState under the same keys; a non-null
        // pending item counts as a visible track info dialog so the playlist load below asks for
        // fresh data.
        if (savedInstanceState != null)
        {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                savedShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting the restored status text back into the title keeps what the user saw, such
            // as an error message, across rotation.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // An intent without the extra yields -1, which means nothing is played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No track-0 auto play is requested by default; only autoPlayTrack can start playback from
        // here.
        refreshPending = false;

        // Skips all playlist setup while the manager is still loading or expanding, since its
        // result will arrive through PlaylistManagerReceiver after onStart registers it.
        if (!Audio564831_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio564831_track_types, R.array.Audio564831_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A maximum age of 0 is requested when track info was on screen, otherwise
                // DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms; the value is handed to the
                // manager's LOAD action with the playlist file name.
                long maxAgeMillis = showingTrackInfo || savedShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                final Intent loadIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.action.LOAD", null, this, Audio564831_PlaylistManager.class);
                loadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", "Audio564831_playlist.json");
                loadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio564831/playlist_1005269_245788_564831";
                builder = builder.addTracks(this, R.array.Audio564831_track_files, R.array.Audio564831_track_titles, R.array.Audio564831_track_descriptions, R.array.Audio564831_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        }
        else
        {
            // On a fresh launch the expandable flag is recomputed; after recreation the restored
            // flags are kept because a manager operation is already under way.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio564831_track_types, R.array.Audio564831_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only expansion shows the refresh progress; a plain load finishes without it.
            if (Audio564831_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing yet.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyToolbarTheme to derive the colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Sets accentColor from the argument or, for -1, from the toolbar theme's text colour, derives
     * inactiveColor as the theme's icon colour for that accent, then tints the controls: transport
     * buttons and time and title texts get the accent, shuffle and repeat the inactive colour. As
     * an int, -1 is also opaque white (0xFFFFFFFF), so passing that colour takes the theme path.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A theme attribute that resolves to 0 leaves accentColor unchanged, so the previous
            // or default colour stays in use.
            if (resId != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
        }
        else
        {
            accentColor = color;
        }
        // The inactive colour falls back to the accent when no toolbar theme is set.
        inactiveColor = accentColor;

        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            inactiveColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, resId), accentColor);

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleText = findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setTextColor(accentColor);

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(accentColor);

        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(accentColor);
    }

    /**
     * Called by the base class when toolbar colours are known; a swatch of -1 leaves the control
     * bar background alone, and the toolbar colour then becomes the accent for all the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor)
    {
        if (swatch != -1)
        {
            toolbarSwatchColor = swatch;
            LinearLayout musicControlsHost = findViewById(R.id.music_controls);
            if (musicControlsHost != null)
                musicControlsHost.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarTheme(toolbarColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Yields "audio_event"; the callers evaluate it without using the value.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Binds the audio service and registers the three local receivers; each receiver field is
     * nulled in onStop, so the null checks let a later onStart register fresh receivers without
     * duplicating live ones.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        // The START action and a player type of 0 go with the bind; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the service.
            IntentFilter intentFilter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // The playlist manager receiver covers the loaded, not-loaded, saved, expanded and
            // error results of the LOAD, EXPAND and SAVE requests sent from this class.
            IntentFilter intentFilter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Called even before the service connects, so the controls start in their idle state.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // The ad is refreshed only on restart of an expandable playlist screen.
        if (playlistExpandable)
            AdHelper.refresh();
    }

    @Override
    protected void onResume()
    {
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
        super.onPause();

        // Saves the scroll position and playback state to the activity's private preferences
        // whenever the screen loses focus, so refreshAdapter can scroll back later.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Repeats the ad load into the same layout once the base class signals that a delayed load
        // may go ahead.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down everything onStart set up; the order saves the playlist before the service is
     * unbound so the manager receives the playlist the activity still holds.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // The save is skipped while the manager is saving or expanding, since that operation
            // writes the file itself.
            if (!Audio564831_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            // serviceBindRequested covers a bind whose connection has not arrived yet, which still
            // has to be undone.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these views makes updateControls look them up again and reload the title from
        // the service the next time it runs.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is collapsed; an expansion still running re-shows it from onCreate
        // via isExpanding after recreation.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running when the activity dies is cancelled so its callback does not
        // reach a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change rather than
        // closed.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the scroll position is taken live from the dialog's
     * scroll view only while the track info dialog is shown, otherwise the last stored value is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadStatsUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resources. The
     * current-playlist slot gets a skeleton with only key, source, modes and owner class and no
     * tracks, the resource ids travel as extras, and SAVE_AFTER_EXPANDING makes the manager save
     * the result; the outcome arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio564831_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio564831/playlist_1005269_245788_564831";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio564831_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564831_track_files);
        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564831_track_titles);
        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564831_track_descriptions);
        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564831_track_types);
        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", "Audio564831_playlist.json");
        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The progress shows at once or, if the menu is not built yet, as soon as it is.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist, then scrolls
     * to the row saved by savePlaybackState and consumes any pending auto play.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio564831));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex defaults to 0, so a first launch starts at the top.
            int firstVisible = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }

        if ((playlist != null) && (audioService != null))
        {
            // Auto play only starts when the service is stopped, or paused on some other playlist;
            // if it is playing anything, or paused on this playlist, the request is dropped, since
            // the field is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean ourPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending)
            {
                boolean ourPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist))
                    playTrack(0);

                refreshPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int track)
    {
        // Negative positions, such as a row that has no adapter position, are ignored.
        if (track < 0)
            return;

        playTrack(track);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the local playlist, then hands the playlist to the service and
     * sends its play action with TRACK_INDEX. The item is looked up through the adapter, so no
     * playback starts when there is no adapter, the index is out of its range, or the service is
     * not connected; only the local index changes then.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(track) : null;

        if ((selectedItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The play action name comes from the service itself, so the intent matches whatever
            // action it expects.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", track);

            startService(serviceIntent);
            // Dropping the cached title view forces updateControls to pull the new now-playing
            // text from the service.
            trackTitleView = null;
            // If the binding was lost, the same intent is used to bind again; onServiceConnected
            // then refreshes the controls.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // A named preferences file shared by the whole app, unlike getPreferences, which is
        // private to this activity; it holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.Torravel.LaguDidiKempotPopuler.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the stored
     * preference, in that order; commit writes synchronously, and a null or empty message means no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIcon(newMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Applies a shuffle mode to the local playlist, reshuffling it for SHUFFLE, then to the
     * service's playlist, and stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            // The service's list is reshuffled only when hasSameOrder reports that its order
            // differs from the local one, so a service list already sharing the local order keeps
            // it.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sameTracks = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!sameTracks)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf needs the stored text to be an exact constant
     * name, e.g. "ONE_TRACK", and never returns null, so the fallback chain only runs when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as default and
     * falling back to the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * the activity's private preferences; nothing is written before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example with an empty list, and is stored
            // as 0 so refreshAdapter scrolls to the top.
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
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
     * Inflates the options menu, pins the share item to the action bar when sharing is visible,
     * and keeps the refresh item only for expandable playlists, replaying a progress request that
     * came before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument base variant receives the inflater and menu already prepared here.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio entries that match the stored modes on each menu opening; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu menuItems = shuffleItem.getSubMenu();
            if (menuItems != null)
            {
                MenuItem shuffleModeItem = menuItems.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu menuItems = repeatItem.getSubMenu();
            if (menuItems != null)
            {
                MenuItem repeatModeItem;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        repeatModeItem = menuItems.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = menuItems.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatModeItem = menuItems.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items; result stays false for the shuffle entries and when there is no
     * playlist for the repeat entries, so those selections are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll position is saved before the playlist is replaced by the expansion,
                // so refreshAdapter can return to the same row.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // Scrolls to the current track only when the service holds this playlist and a
                // track is selected; otherwise a long toast says there is no current track.
                if (isCurrentPlaylistPlaying() && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.share:
            {
                // Prefers the service's now-playing text, unless it equals the "no track" string,
                // plus the current item's URL, e.g. title T and URL U give listening_to(T)
                // followed by " U"; without a service track it uses the local current item, and an
                // empty result becomes a "listening to" line with the app name.
                String listeningToText = new String();

                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                        listeningToText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl())
                    {
                        if (listeningToText.length() > 0)
                            listeningToText += " ";

                        listeningToText += currentItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    listeningToText = getNowPlayingText(playlist.getCurrentItem());
                }


                if (listeningToText.length() == 0)
                {
                    listeningToText = getString(R.string.listening_to, AppNameProvider.getName(this, shareAppNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);

                result = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            // Stop goes to the service as its stop action; the item counts as handled even without
            // a service.
            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service's playlist matches this screen's; it does not check whether audio is
     * actually playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Encodes each entry's action as its group id and the track index as its item id, which
     * onContextItemSelected decodes; the track info entry appears only for a real item and the
     * ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int track)
    {
        if ((playlist != null) && playlist.isValidIndex(track))
        {
            AudioItem item = playlist.getItem(track);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isCellularPhone())
            {
                menu.add(1, track, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action; -1 and unknown groups go to
     * the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();
        if (track != -1)
        {

            switch (item.getGroupId())
            {
                case 1:  /* Set as ringtone */
                {
                    if (ringtoneAllowed)
                    {
                        // Below API 23 only the storage permission is needed; from API 23, writing
                        // system settings must be granted first, through the settings screen that
                        // returns to onActivityResult with code 50, before the storage step runs.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        {
                            requestPermissionThenSet(1, track);
                        }
                        else
                        {
                            if (!canWriteSettings())
                                requestWriteSettingsThenSet(1, track);
                            else
                                requestPermissionThenSet(1, track);
                        }
                    }
                    break;
                }

                case 2:  /* Set as notification */
                {
                    if (notificationAllowed)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        {
                            requestPermissionThenSet(2, track);
                        }
                        else
                        {
                            if (!canWriteSettings())
                                requestWriteSettingsThenSet(2, track);
                            else
                                requestPermissionThenSet(2, track);
                        }
                    }
                    break;
                }

                case 3:  /* Set as alarm */
                {
                    if (alarmAllowed)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        {
                            requestPermissionThenSet(3, track);
                        }
                        else
                        {
                            if (!canWriteSettings())
                                requestWriteSettingsThenSet(3, track);
                            else
                                requestPermissionThenSet(3, track);
                        }
                    }
                    break;
                }

                case 4:  /* Share */
                {
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        // Shares the track's formatted text, falling back to the app name line
                        // when it is empty, or shows a toast when there is no playlist or no item
                        // at that index.
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(track);
                            if (trackItem != null)
                            {
                                String text = getNowPlayingText(trackItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppNameProvider.getName(this, shareAppNameRes));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                }

                case 6: /* Track Info */
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(track);
                        if (trackItem != null)
                        {
                            trackItem.type.isLive();

                            // The pending item is picked up by onPrepareDialog for dialog 3, which
                            // starts the lookup while the progress dialog is shown.
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: /* Download track and play it */
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(track);
                        // Only cacheable items that are not live streams can be downloaded.
                        if ((trackItem != null) && (trackItem.isCacheable() && !trackItem.type.isLive()))
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator
                            // because the platform treats pending intents as equal when request
                            // code and intent match regardless of extras, and with flags 0 an
                            // equal one would be reused with its old extras.
                            int requestCode = IdGenerator.next();
                            final Playlist playlistInfo = playlist;
                            final String title = trackItem.title;
                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager's action prefix, the title when present, and a
                            // nested pending intent that reloads the saved playlist file, so
                            // playback can start after the download without this activity.
                            Intent serviceIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", track);
                            serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);

                            if (playlistInfo != null)
                                serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_ID", playlistInfo.id);

                            serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio564831_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TITLE", title);

                            Intent loadPlaylistIntent = Audio564831_PlaylistManager.createLoadIntent(this, "Audio564831_playlist.json");
                            serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            /* Generate a pending intent that will start the AudioService. */
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service receives the download directly; otherwise
                                // a DOWNLOAD intent starts the service with the URL, auto play on
                                // and the pending play intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(trackItem.url, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", trackItem.url);
                                    downloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: /* Download track without playing */
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(track);
                        if ((trackItem != null) && (trackItem.isCacheable() && !trackItem.type.isLive()))
                        {
                            // Same split as above: direct call when bound, otherwise a DOWNLOAD
                            // intent with auto play off.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.url);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: /* Cancel download */
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem trackItem = playlist.getItem(track);
                        if (trackItem != null)
                            audioCacheService.cancelDownload(trackItem.url);
                    }
                    break;
                }

                case 14: /* Play track */
                {
                    playTrack(track);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: /* Play track */
                {
                    playTrack(track);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: /* Pause audio */
                {
                    // Pausing is sent only when this playlist is the service's and the chosen
                    // track is its current one, so pausing a different row leaves playback alone.
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(track))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                case 17: /* Stop audio */
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(track))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                case 18: /* Remove progress */
                {
                    // For the current track the service seeks to 0 and the cached progress is
                    // zeroed when the cache service is bound; for any other track the progress is
                    // zeroed only with the cache service. The list is redrawn only when something
                    // changed.
                    boolean adapterChanged = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(track))
                        {
                            // Set track time and progress to 00:00 and 0
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUrl(track), 0);
                            adapterChanged = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(track), 0);
                            adapterChanged = true;
                        }
                    }
                    if (adapterChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                }

                case 19: /* Remove cache file */
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(track);
                        if (trackItem != null)
                        {
                            // Deletes directly through the bound cache service, otherwise through
                            // a DELETE intent carrying the URL.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(trackItem.url);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", trackItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the action and track, then checks the storage permission. When it is missing, either
     * a rationale dialog leads to the request or the request is made directly, with the action
     * number 1 to 3 as request code so onRequestPermissionsResult maps it back; when it is
     * granted, the sound is set at once.
     */
    private void requestPermissionThenSet(int action, int track)
    {
        permissionRequestCode = action;
        permissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is read from the field when OK is
                                        // pressed, so it still holds the action stored above
                                        // unless another prompt changed it.
                                        ActivityCompat.requestPermissions(
                                                Audio564831.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        permissionRequestCode = -1;
                                        permissionTrack = -1;
                                        break;
                                    }

                                    default:
                                    {
                                        permissionRequestCode = -1;
                                        permissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
        else
        {
            switch (action)
            {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing after a direct set leaves no stale action for a later onActivityResult.
            permissionRequestCode = -1;
            permissionTrack = -1;
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; dismissing
     * with Back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Request codes 1, 2 and 3 set a ringtone, notification or alarm sound for permissionTrack
     * when the first result is granted; any other code goes to the base class. The pending action
     * is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrack = -1;
    }

    /**
     * Stores the action and track, then explains why settings access is needed; OK opens the
     * system screen for managing this package's write-settings access with request code 50, and
     * declining or cancelling clears the pending action.
     */
    private void requestWriteSettingsThenSet(int requestCode, int track)
    {
        permissionRequestCode = requestCode;
        permissionTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Torravel.LaguDidiKempotPopuler"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                permissionRequestCode = -1;
                                permissionTrack = -1;
                                break;
                            }

                            default:
                            {
                                permissionRequestCode = -1;
                                permissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Delivers a lookup result, possibly from a background callback: the task fields are cleared
     * right away, and the UI work is posted to the main-thread handler, which removes the progress
     * dialog, fills the track info strings and shows the info dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final ListenerStats info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // The stats are compared by identity, so only the object returned by
                    // ListenerStats.empty() counts as no data; a song title is appended after a
                    // blank line, e.g. "Radio", separator, separator, "Tune".
                    if ((info != null) && (info != ListenerStats.empty()))
                    {
                        String delim = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + delim + delim + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // The stats text has five lines: online when status is non-zero and
                        // offline otherwise, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + delim +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + delim +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections,
                    // and the scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * A null URL, or one equal to the recorded bad URL, is not new.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && !url.equals(lastBadStatsUrl);
    }

    /**
     * Creates the managed dialogs: id 2 is the track info dialog and id 3 the progress dialog
     * shown while info loads. The platform calls this once per id until removeDialog, then
     * onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;

        switch (id)
        {
            case 2: // Track info
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Both OK and cancel clear showingTrackInfo, so the next save
                                // records that no dialog is open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: // Getting Track info
            {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling while a lookup runs cancels the task and removes the dialog, so the
                // next showDialog(3) creates a fresh one and starts a new lookup.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Refills the info dialog each time it is shown, and starts a lookup each time the progress
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Track info
            {
                // Each section (artist, album, year, stream stats, description) follows one rule:
                // a non-empty string shows heading, divider and text; a null or empty one hides
                // all three.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            title.setText(trackInfoTitle);
                        else
                            title.setText(getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll offset is applied in a posted runnable because the
                                // scroll view has no content height until the new text has been
                                // laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: // Getting Track info
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live items query stream statistics unless their URL is the recorded bad one,
                    // in which case the empty stats are delivered at once.
                    if (item.type.isLive())
                    {
                        if (isNewUrl(item.url))
                        {
                            pendingItem = item;
                            Audio564831StreamStatsCallback icyCallbacks = new Audio564831StreamStatsCallback(this, item);
                            StreamInfoTask icyInfoTask = new StreamInfoTask(icyCallbacks);
                            trackInfoTask = icyInfoTask;
                            icyInfoTask.execute(item.url);
                        }
                        else
                        {
                            onTrackInfoLoaded(item, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        Audio564831TrackInfoCallback callbacks = new Audio564831TrackInfoCallback(this, item);

                        // Assets are opened as file descriptors under the playlist folder, e.g.
                        // folder "music" and name "a.mp3" give "music/a.mp3"; a null or empty
                        // folder uses the name alone.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String assetName = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String path;
                                if ((folder != null) && !"".equals(folder))
                                    path = folder + "/" + assetName;
                                else
                                    path = assetName;

                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                assetInfoTask.execute(descriptor);
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened clears the pending state and
                                // posts the empty track info runnable instead of leaving the
                                // progress dialog waiting.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio564831EmptyTrackInfo(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Any other item is looked up through its URL.
                            UrlInfoTask urlInfoTask = new UrlInfoTask(callbacks);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(item.url);
                        }
                    }
                }
                else
                {
                    // With nothing pending, for example after the item was cleared, the error
                    // runnable is posted instead.
                    if (handler != null)
                    {
                        handler.post(new Audio564831TrackInfoError(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Returning from the settings screen, the permission is read again instead of trusting
            // the result code; if it is now granted and an action is still pending, the storage
            // step follows, otherwise the pending action is dropped.
            case 50:
            {
                if (canWriteSettings())
                {
                    if ((permissionRequestCode != -1) && (permissionTrack != -1))
                        requestPermissionThenSet(permissionRequestCode, permissionTrack);
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrack = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts from true, so a device without a telephony manager counts as a phone; otherwise any
     * phone type other than PHONE_TYPE_NONE does.
     */
    private boolean isCellularPhone()
    {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                result = true;
            else
                result = false;
        }

        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for ringtones only, that the device is a phone, then
     * hands item, folder and sound type to SetRingtoneService; each failed check shows its own
     * toast.
     */
    private void setAsSound(int track, int type)
    {
        final AudioItem item;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(track))
                    item = playlist.getItem(track);
                else
                    item = null;

                if (item != null)
                {
                    if (!item.type.isLive())
                    {
                        if (isCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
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
        else /* external storage not mounted */
        {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Formats a track as title, an optional bracket of album, artist and year in that order with
     * missing parts left out, then the URL, all wrapped in the "listening to" string. For example
     * title T, artist B, year 1999 and no URL give T (B, 1999); an item without a title gives its
     * URL, and a null item gives the wrapper around an empty string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String trackTitle = new String();

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                trackTitle = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveAlbum || haveArtist || haveYear)
                {
                    trackTitle = trackTitle + " (";

                    if (haveAlbum)
                    {
                        trackTitle = trackTitle + album;
                        if (haveArtist)
                            trackTitle = trackTitle + ", " + artist;
                        if (haveYear)
                            trackTitle = trackTitle + ", " + year;
                    }
                    else if (haveArtist)
                    {
                        trackTitle = trackTitle + artist;
                        if (haveYear)
                            trackTitle = trackTitle + ", " + year;
                    }
                    else if (haveYear)
                    {
                        trackTitle = trackTitle + year;
                    }

                    trackTitle = trackTitle + ")";
                }

                if (item.hasUrl())
                {
                    if (trackTitle.length() > 0)
                        trackTitle = trackTitle + " ";

                    trackTitle = trackTitle + item.url;
                }
            }
            else
            {
                if ((item.url != null) && (item.url.length() > 0))
                    trackTitle = trackTitle + item.url;
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Handles the control buttons; each transport action is sent to the service as an intent
     * rather than a direct call.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.pause:
                {
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                }

                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play hands over the playlist and starts at its current index, or at 0
                        // when there is none; unlike playTrack it does not change the auto start
                        // setting.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }

                case R.id.prev:
                {
                    // When the service holds this playlist the request goes to the service;
                    // otherwise only the local selection moves and the list is redrawn to show it,
                    // and without a playlist a toast appears.
                    if (isCurrentPlaylistPlaying())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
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
                    break;
                }

                case R.id.next:
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // MANUAL marks the step as user-driven, the same mode the service-side
                        // next is not told about here.
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // The button toggles between the two modes and confirms with a short toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                    break;
                }

                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view; before the menu exists it only
     * sets startProgressWhenReady, which onCreateOptionsMenu honours.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and cancels any progress request waiting for the
     * menu.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playback controls from the service: the seek bar is found again each time
     * because onStop clears it, and the enabled branch runs only while the service holds this
     * playlist; otherwise everything is reset to the idle "no track" state.
     */
    private void updateControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            final boolean playing = (audioService != null) && isCurrentPlaylistPlaying();
            if (playing)
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The seek bar's maximum is the track duration, so progress values are
                    // positions in the same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when the view had to be looked
                    // up again or no real status text is shown, so an error text set by a
                    // broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress polling only while audio plays.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {}

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {}

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // Only user drags seek, and only while this playlist is still the
                                // service's; the time label follows the thumb either way.
                                if (fromUser && (audioService != null))
                                {
                                    if (isCurrentPlaylistPlaying())
                                        audioService.seekTo(progress);

                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        });

                // The pause button shows only while audio is actually playing.
                setPlayPauseVisible(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String noTrack = getString(R.string.no_track);
                setTrackTitle(noTrack);
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot, set before the
     * intent is sent; only the file name travels as an extra.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.action.SAVE", null, this, Audio564831_PlaylistManager.class);
        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", "Audio564831_playlist.json");
        Audio564831_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause when audio plays from this screen's
     * playlist, play in every other case.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        final boolean visible = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // Shuffle keeps the existing drawable and gets the accent tint; any other mode
            // restores the plain shuffle drawable with the inactive tint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int color;
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS ends tinted with the
            // accent colour because the second setColorFilter call replaces the first.
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg)
    {
        // Null or empty messages are ignored; otherwise the shared toast's text is replaced and it
        // is shown again.
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Each text setter looks its view up once and caches it; if the view is absent the text is
     * dropped silently.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored before the view lookup, so the saved state and updateControls see
        // the text even when the title view is missing.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Stops the blink timer and leaves the time label visible; if the label has not been looked up
     * yet, the timer keeps running.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists.
     */
    private boolean cacheFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Resets the seek bar and the current-time label to the start without touching the total time
     * or the service.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // At both call sites the playlist field already holds newPlaylist, so the instance test
        // asks whether the service already holds the new object. If not, and the service's
        // playlist does not match the new one, the method returns without touching the service.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's index is reused only if it still points at the item the
                    // service is playing; otherwise the item is searched in the new list, first as
                    // an item and then by URL. For example, index 3 holding another item while the
                    // playing item sits at 5 in the new list gives 5; a failed search gives -1 and
                    // the index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(audioItem.url);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state before the service
                // receives it, so the adapter shows the right state for the current row.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles the cache record of each playlist item with the files on disk and with current
     * playback, in the background, and reports whether anything changed. The activity field must
     * be set before execute, since no constructor assigns it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio564831 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // Cache use and auto queueing are read once per run, so a preference change during
                // the loop takes effect on the next run.
                boolean useCache = CachePreferences.isCacheEnabled();
                boolean downloadQueue = CachePreferences.isAutoQueueEnabled();
                if (activity.audioService != null)
                {
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in as the playing
                    // item, so no row of this list matches it.
                    AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int total = activity.playlist.size();
                    for (int i = 0; (i < total) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;

                            boolean itemIsPlaying = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getItem(url);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone; an unpinned downloaded entry is pinned if its file exists
                                // and reset to NONE if not.
                                if (cachedItem.pinned)
                                {
                                    if (!(useCache && activity.cacheFileExists(cachedItem.fileName)))
                                    {
                                        activity.audioCacheService.setPinned(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (useCache && activity.cacheFileExists(cachedItem.fileName))
                                        activity.audioCacheService.setPinned(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    cacheChanged = true;
                                }

                                // The status here is the one read before the updates above, so a
                                // queued entry still queues its download in the same pass.
                                CacheItem.CacheState status = cachedItem.state;
                                if (downloadQueue && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                        activity.audioCacheService.download(item.url);
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!playlistPlaying || !itemIsPlaying))
                                {
                                    /* This track is not the one playing, so mark it as stopped. */
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The playing row is marked STREAMING or PLAYING while audio plays and
                            // PAUSED while paused; in any other service state the row is skipped
                            // without being marked changed.
                            if (playlistPlaying && itemIsPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pinning rules run, and untracked or
                    // non-downloaded entries are skipped.
                    int len = activity.playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.url;

                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getItem(url);
                                if (cachedItem.pinned)
                                {
                                    if (useCache && activity.cacheFileExists(cachedItem.fileName))
                                        continue;

                                    activity.audioCacheService.setPinned(url, false);
                                }
                                else
                                {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (useCache && activity.cacheFileExists(cachedItem.fileName))
                                        activity.audioCacheService.setPinned(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag is returned boxed because the task uses raw Object parameters.
            return new Boolean(cacheChanged);
        }

        /**
         * Runs on the UI thread and redraws the list only for a completed run that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Maps audio service broadcasts onto the controls; every broadcast is ignored while the
     * service holds a playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.Torravel.LaguDidiKempotPopuler.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.STATE");
                intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
                // The state extra must be an exact PlaybackState constant name, since valueOf
                // rejects any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // On stop the seek bar resets and play shows; the title is blanked unless it
                    // already shows the "no track" text.
                    case Stopped:
                    {
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            String blankStatus = "";
                            setTrackTitle(blankStatus);
                        }
                        break;
                    }

                    case Playing:
                    {
                        // Playing rebuilds the controls, which also restarts progress polling, and
                        // makes sure the time label is visible.
                        updateControls();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    }

                    case Preparing:
                    {
                        // While preparing, the new title is shown at once and the position starts
                        // from 0:00 before the track is ready.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        setPlayPauseVisible(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                    {
                        setPlayPauseVisible(false);
                        if (blinker != null)
                            blinker.start();

                        break;
                    }
                }

                // Every state change redraws the list so row indicators follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates come in the same units as the seek bar's maximum set in
                // updateControls.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }

            else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the "no track" string; a real text that
                // arrives while the service is stopped and a real status is shown is blanked,
                // matching the Stopped handling above.
                if ((trackTitle == null) || (trackTitle.length() == 0))
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }

                setTrackTitle(trackTitle);
            }

            else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title, which updateControls then keeps because the
                // status text is not the "no track" string.
                String errorMessage = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playlist manager results; both the loaded and the expanded case adopt the manager's
     * current playlist, reapply the stored modes, sync it with the service and redraw the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced, because it compares the service's playlist
                // with the old one: the service is updated only if it had no playlist or was on
                // this screen's list.
                final boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlistObj = Audio564831_PlaylistManager.getCurrentPlaylist();
                if (playlistObj != null)
                {
                    playlist = playlistObj;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved straight back, so the file reflects the modes
                    // just applied.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if ((audioService != null) && isCurrentPlaylistPlaying())
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resources instead.
                expandPlaylist();
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handoff as the loaded case, without the save, since the expansion was asked
                // to save its result itself, and with the progress hidden afterwards.
                final boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlistObj = Audio564831_PlaylistManager.getCurrentPlaylist();
                if (playlistObj != null)
                {
                    playlist = playlistObj;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Torravel.LaguDidiKempotPopuler.Audio564831.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must be an exact PlaylistStatus name; only an expansion
                    // error hides the refresh progress, while save and load errors change nothing
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
}
