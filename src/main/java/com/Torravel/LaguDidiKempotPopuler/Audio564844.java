/*
 * Shows a list of audio tracks, drives playback through a bound player service, and mirrors that
 * service's state in a control bar with seek bar, times, title and shuffle and repeat buttons. In
 * onCreate the playlist is either built straight from resource arrays or requested from a playlist
 * manager service, whose results come back as local broadcasts to PlaylistManagerReceiver. onStart
 * binds the player service and registers three local receivers, and onStop unbinds and unregisters
 * them again. Playback commands go out as startService intents built from the service's action
 * getters, while refreshPlayback, a one-second progress runnable and AudioServiceReceiver keep the
 * controls in step. Long-press entries set ringtones, show track details or share, and they pass
 * through write-settings and storage permission flows that remember the pending request in two
 * fields.
 */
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
 * Serves as its own click listener for the control buttons and as the row click and long-click
 * listener handed to PlaylistAdapter in updateAdapter, so taps on rows and buttons all land in
 * methods of this class.
 */
public class Audio564844 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemLongClickListener {

    /**
     * Stamped as playlistKey on each playlist this activity builds, in onCreate and in
     * expandPlaylist, so lists built at different times carry the same key.
     */
    private static final String CURRENT_PLAYLIST_ID = "Audio564844/playlist_1005269_245788_564844";
    /**
     * Name of the file the playlist manager loads from and saves to; the same name goes into the
     * load, expand and save requests and into the load intent built for download-then-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio564844_playlist.json";

    /**
     * Preferences key holding the first fully visible row; saveListPosition writes it and
     * updateAdapter scrolls back to it, defaulting to row 0.
     */
    private static final String KEY_INDEX = "listIndex";

    /**
     * Dialog id for the track details dialog, built in onCreateDialog and filled in
     * onPrepareDialog from the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate spinner; preparing this dialog is what starts the background
     * fetch of track details.
     */
    static final int DIALOG_PROGRESS = 3;

    /**
     * Keys for the playlist's playback state name and current index, written next to KEY_INDEX in
     * saveListPosition.
     */
    private static final String KEY_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle key for trackInfoItem; a parcelled item found on restore marks a details fetch that
     * was still under way.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_STATS_URL = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Bundle keys for the refresh flags, so the toolbar progress state and the expandable-playlist
     * decision survive recreation.
     */
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_BUTTON = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Request codes for the three sound targets; the same values are stored in pendingSoundType
     * and reused as runtime permission request codes, so onRequestPermissionsResult can tell which
     * target to set.
     */
    private static final int REQUEST_PERMISSIONS_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSIONS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_SETTINGS = 50;

    private static boolean firstInstance = true;
    /**
     * Static, so a single reachability helper is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();

    private int toolbarColor;
    private String statusText;
    /**
     * Player service obtained through playerConnection; null until binding completes and cleared
     * in onDestroy, so uses below check for null first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service set by cacheConnection; when it is null the cache actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the details dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Details dialog text and scroll offset, filled by fillTrackInfo and carried across recreation
     * through the saved bundle; an empty or null text field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before the spinner is shown and cleared once the
     * result is shown or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running details fetch, one of the stream, asset or URL info tasks started in
     * onPrepareDialog; cancelled when the spinner is cancelled or the activity is destroyed.
     */
    AsyncTask loadTask;
    /**
     * Stream URL compared in isNewUrl; volatile so a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBadStatsUrl;

    /**
     * True when the track resources are expanded by the playlist manager instead of being built
     * directly; it decides loading, saving on stop and ad refresh on restart.
     */
    private boolean playlistExpandable;
    /**
     * When set, a connected service or a freshly bound adapter starts track 0 unless the service
     * is already busy with this list; cleared after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the activity hands over a retained instance for a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only when needRefreshAction is true; its action view is expanded to
     * show progress.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * honours it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog is open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; after onServiceConnected it may be the very instance the service
     * holds, so changes to it can reach the service directly.
     */
    private Playlist currentPlaylist;
    private AudioCacheApi cacheApi;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to AppNameProvider for the fallback share text; -1 means not yet chosen.
     */
    int appNameIndex = -1;
    /**
     * Sound target (one of the REQUEST_PERMISSIONS codes) and row waiting on a permission or
     * settings result; -1 in both means nothing pending, and each decline, cancel or result path
     * resets them.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each start.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Control bar tints: active for main controls and enabled modes, inactive for shuffle and
     * repeat when off; both start as the same translucent white until applyColors runs.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound turns true only when the connection reports in, while bindRequested marks a
     * bind call already made; onStart checks both so it never binds twice, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the long-press entries; each is checked again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blink, flipped on each timer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created along with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Row to play as soon as service and playlist are both ready, taken from the launching
     * intent's AutoPlayTrack extra; -1 means none, and it is reset after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for the player service; the connect callback reconciles the service's
     * playlist with the one built here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; audioService can still be null
            // if that reference is empty, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Redraws the controls now that a service is known; if it is paused on this list, the
            // current time starts blinking.
            refreshPlayback();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty list matching ours, that live instance
            // replaces ours so the screen shows its order and current track; if the service holds
            // nothing, ours is handed to it; a non-matching live list is left playing untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist livePlaylist = audioService.getPlaylist();
                if (livePlaylist != null && livePlaylist.size() != 0) {
                    if (currentPlaylist.matches(livePlaylist)) {
                        currentPlaylist = livePlaylist;
                        // Resets the service's start index and auto-start flag, the same pair
                        // reset in playTrack and in the pause, stop and rewind menu actions.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(livePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A launch-requested track wins over the generic pending auto-play; both are
                // consumed here so a later reconnection does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the stored modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true, so onStop still calls unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and then merges this activity's own cache file, in
            // that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio564844_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheApi is dropped together with the bound flag.
            cacheBound = false;
            cacheApi = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // Does nothing until the time label is known; each tick shows the label when
                    // blinkOn is set and hides it otherwise, then flips the flag, so the label
                    // alternates between visible and hidden.
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Keeps the seek bar and current time in step with playback by re-posting itself every 1000 ms
     * for as long as the service reports playing; once paused or stopped it is no longer
     * re-posted, and refreshPlayback starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seek = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows 0:00 instead
                    // of a formatted time.
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTime(TimeFormat.format(seek));
                    } else {
                        seekBar.setProgress(seek);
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
     * Empty override, so no superclass handling of the leave hint runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is checked through the shared helper with the
        // "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564844_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Views are looked up after super.onCreate, saved state is read before the playlist decision
     * because it changes the load's maximum age, and colours are applied last once the control bar
     * has been inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio564844_activity_title);

        // The control bar lives in a ViewStub; NO_ID as inflated id leaves the inflated root with
        // the id from its own layout, and a null result hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached and wired only if the layout has them,
        // so layouts lacking some controls still work.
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list has fixed-size rows and a vertical linear layout manager, kept in a field for
        // saving and restoring the scroll position.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Chooses the default app-name index once, for later share text.
        if (appNameIndex == -1) {
            appNameIndex = AppNameProvider.getDefaultId(this);
        }

        boolean restoringTrackInfo = false;
        // On recreation the dialog flags, details text, status line and refresh flags come back
        // from the bundle, and the status text is written to the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            lastBadStatsUrl = savedInstanceState.getString(KEY_LAST_BAD_STATS_URL);

            // A parcelled item means a details fetch was running; this forces the playlist load
            // below to use a maximum age of 0.
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_BUTTON);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing AutoPlayTrack extra leaves autoPlayTrack at -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // With the playlist manager idle, a non-expandable list is built at once from the track
        // resource arrays with the stored shuffle and repeat modes, while an expandable one is
        // requested from the manager with a LOAD action whose result arrives as a broadcast.
        if (!Audio564844_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio564844_track_types, R.array.Audio564844_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = CURRENT_PLAYLIST_ID;
                builder = builder.addTracks(this, R.array.Audio564844_track_files, R.array.Audio564844_track_titles, R.array.Audio564844_track_descriptions, R.array.Audio564844_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                currentPlaylist = builder.build();
                updateAdapter();
            } else {
                needRefreshAction = true;
                // The saved playlist file may be up to one day old, but when a details dialog is
                // showing or being restored the limit drops to 0.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                Intent request = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.action.LOAD", null, this, Audio564844_PlaylistManager.class);
                request.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                request.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(request);
            }
        } else {
            // Manager still busy: only a fresh launch recomputes the flags, since a restored
            // bundle already holds them, and an expansion in progress shows refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio564844_track_types, R.array.Audio564844_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio564844_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to take the text colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Picks the control bar tints. With -1, activeColor becomes the toolbar theme's text colour
     * when that theme attribute is set and otherwise keeps its value; any other value is used as
     * is, so an opaque white candidate, which equals -1 as an int, also falls back to the theme.
     * inactiveColor starts equal to activeColor and is then derived from the theme's icon colour.
     * Main controls and time labels get activeColor; shuffle and repeat start inactive.
     */
    private void applyColors(int candidateColor) {
        if (candidateColor == -1) {
            int textThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (textThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, textThemeId));
            }
        } else {
            activeColor = candidateColor;
        }

        inactiveColor = activeColor;

        int textThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (textThemeId != 0) {
            inactiveColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, textThemeId), activeColor);
        }

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }

        TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(activeColor);
        }

        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(activeColor);
        }
    }

    /**
     * Called with toolbar colours: a bgColor other than -1 repaints the control bar background,
     * and the text colour goes through applyColors under the same -1 rule.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player mode is re-read on every start so a change made elsewhere takes effect.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Binds only when neither bound nor pending; the bind intent carries the START action and
        // player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Torravel.LaguDidiKempotPopuler.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // State, now-playing text, position, track and error broadcasts go to
        // AudioServiceReceiver; each receiver field doubles as a registered flag, so onStop
        // unregisters exactly what was registered.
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

        // Result broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws controls straight away; until the service connects this shows the stopped,
        // no-track state.
        refreshPlayback();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on return only for expandable playlists.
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
        // Scroll position and playlist state are written on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout delayAd = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, delayAd);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio564844_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if connected or a bind was requested, then clears both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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

        // Clearing trackTitleView makes the next refreshPlayback rewrite the title; seekBar is
        // looked up again there as well.
        trackTitleView = null;
        seekBar = null;

        // Collapses refresh progress, which also clears progressWhenReady.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running details fetch and drops the item and service references before the
        // superclass tears down.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-null item is parcelled, so its presence on restore means a fetch was pending.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_STATS_URL, lastBadStatsUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog only while it is open; otherwise no offset is
        // written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_BUTTON, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and to save
     * it afterwards. A playlist carrying only key, source, stored modes and owner class is handed
     * over through the manager's static setter first; the manager's EXPANDED or ERROR broadcast
     * later ends the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent request = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio564844_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = CURRENT_PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio564844_PlaylistManager.setCurrentPlaylist(builder.build());
        request.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564844_track_files);
        request.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564844_track_titles);
        request.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564844_track_descriptions);
        request.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564844_track_types);
        request.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        request.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(request);
        showRefreshItem();
    }

    /**
     * Binds currentPlaylist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the saved row. With playlist and service both present
     * it may start playback, but only when the service is stopped, or paused on a different list.
     * Example: autoPlayTrack 3 while the service is paused on this same list plays nothing, yet
     * autoPlayTrack still becomes -1. Without a service the requests wait for onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio564844));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean sameList = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // No auto-play request, so pendingAutoPlay is left as is.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays a row: moves the playlist cursor, checks that the adapter has an item there and that
     * the service is known, hands the whole playlist to the service, then sends the play action
     * with the row index. The cursor moves even when the item check fails. If not yet bound, the
     * same intent is used to bind; otherwise the controls are refreshed at once.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(currentPlaylist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", position);
        startService(intent);

        // Forces refreshPlayback to rewrite the title for the new track.
        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayback();
        }
    }

    /**
     * Named preferences file for shuffle and repeat, separate from getPreferences, which holds
     * this activity's scroll index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Torravel.LaguDidiKempotPopuler.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: service, local playlist, icon and the
     * REPEAT_MODE preference, stored by enum name with a synchronous commit so getRepeatMode reads
     * it back at once; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        String key = "REPEAT_MODE";

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, repeat.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on the local list, reshuffling it when switching to SHUFFLE, then on
     * the service's list, which is reshuffled only when it is not already in the same order as the
     * local list. Switching to SEQUENTIAL changes only the mode fields; icon, PLAYLIST_MODE
     * preference and toast follow as for repeat.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist liveList = null;
        if (audioService != null) {
            liveList = audioService.getPlaylist();
        }
        if (liveList != null) {
            liveList.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE
                    && ((currentPlaylist != null) ? !liveList.hasSameOrder(currentPlaylist) : true)) {
                liveList.shuffle();
            }
        }

        updateShuffleIcon(shuffle);

        String key = "PLAYLIST_MODE";

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, shuffle.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; the stored value must be a RepeatMode constant name,
     * since valueOf throws for anything else. The fallbacks to playlist, service and OFF apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String key = "REPEAT_MODE";

        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeat = null;
        if (prefs != null) {
            String name = prefs.getString(key, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(name);
        }

        if (repeat == null) {
            if (currentPlaylist != null) {
                repeat = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String key = "PLAYLIST_MODE";

        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode shuffle = null;
        if (prefs != null) {
            String name = prefs.getString(key, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffle == null) {
            if (currentPlaylist != null) {
                shuffle = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (for example an empty
     * list), plus the playlist's playback state name and current index when a playlist exists;
     * commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_INDEX, index);

                    if (currentPlaylist != null) {
                        editor.putString(KEY_STATE, currentPlaylist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, pins the share item to the toolbar with its icon or removes it,
     * and keeps the refresh item only when needRefreshAction is set. A refresh progress request
     * made before the menu existed is replayed here through showRefreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Ticks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result tells whether the item was handled here; unhandled items, and the shuffle
        // entries, which leave it false, also reach the superclass.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the playing row only when the service plays this list and it has a
                // current index; otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && currentPlaylist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat entries need a playlist; without one they fall through to the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }

            // Saves the scroll position and rebuilds the playlist through the manager.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.share: {
                // Share text is built in order: the service's now-playing text when it is a real
                // title, plus the current item's URL after a space; failing a service track, the
                // local current item through getNowPlayingText; and finally a listening-to line
                // with the app name.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppNameProvider.getName(this, appNameIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;
            }

            default:
                break;
        }

        if (result) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when service and playlist both exist and the service's playlist matches ours; most
     * controls use this to choose between commanding the service and acting locally.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a valid row. Each entry's group id names the action and its
     * item id carries the row position, which onContextItemSelected decodes. The ringtone entry
     * also needs a telephony-capable device, and the details entry is added only when the row has
     * an item.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 marks entries not built here, which go to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Track details: records the item and shows the spinner, whose preparation starts the
            // fetch.
            case 6: {
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            // Download for offline use, only for cacheable, non-live items; uses the bound cache
            // service directly, or else starts it with a DOWNLOAD intent and autoplay off.
            case 12: {
                if (currentPlaylist == null) {
                    break;
                }

                AudioItem selectedItem = currentPlaylist.getItem(position);
                if (selectedItem == null) {
                    break;
                }

                if (selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(selectedItem.url);
                    } else {
                        Intent intent = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", selectedItem.url);
                        intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }

            // Download then play. A play intent carrying row, playlist id, manager prefix and
            // title is wrapped in a PendingIntent with a fresh request code, so pending intents
            // made earlier for other rows are not replaced; a second PendingIntent lets the
            // service reload the playlist file. The cache service receives the play intent
            // together with the download request.
            case 11: {
                if (currentPlaylist == null) {
                    break;
                }

                AudioItem selectedItem = currentPlaylist.getItem(position);
                if (selectedItem == null) {
                    break;
                }

                if (selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                    int requestCode = IdGenerator.next();

                    Playlist currentList = currentPlaylist;
                    String title = selectedItem.title;
                    Intent playIntent =
                            new Intent("com.Torravel.LaguDidiKempotPopuler.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
                    if (currentList != null) {
                        playIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_ID", currentList.id);
                    }
                    playIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio564844_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio564844_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.url, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        // Shown when no PendingIntent could be created.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            }

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (currentPlaylist == null) {
                    break;
                }

                if (audioCacheService == null) {
                    break;
                }

                AudioItem selectedItem = currentPlaylist.getItem(position);
                if (selectedItem == null) {
                    break;
                }

                audioCacheService.cancelDownload(selectedItem.url);
                break;
            }

            // Both entries simply play the row.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Deletes the cached copy, directly or through a DELETE intent.
            case 19: {
                if (currentPlaylist == null) {
                    break;
                }

                AudioItem selectedItem = currentPlaylist.getItem(position);
                if (selectedItem == null) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.deleteCache(selectedItem.url);
                } else {
                    Intent intent = new Intent("com.Torravel.LaguDidiKempotPopuler.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.FROM_URI", selectedItem.url);
                    startService(intent);
                }
                break;
            }

            // Pause applies only when the row is the current track of the list the service is
            // playing.
            case 16: {
                int currentTrackIndex = -1;
                if (audioService != null
                        && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                    currentTrackIndex = position;
                }
                if (currentTrackIndex != -1) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Stop, under the same current-track condition as pause.
            case 17: {
                int currentTrackIndex = -1;
                if (audioService != null
                        && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                    currentTrackIndex = position;
                }
                if (currentTrackIndex != -1) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Restart from the beginning: for the current playing track the service seeks to 0 and
            // any cached progress is reset; for other rows only the cached progress is reset, and
            // only with the cache service bound. The list is redrawn when anything was reset.
            case 18: {
                if (audioService != null && currentPlaylist != null) {
                    boolean setProgressToZero = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUrl(position), 0);
                        }
                        setProgressToZero = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUrl(position), 0);
                        setProgressToZero = true;
                    }

                    if (setProgressToZero) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Ringtone, notification and alarm entries check write-settings access first; with it
            // the storage permission flow starts, without it the settings screen flow starts.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSoundAction(REQUEST_PERMISSIONS_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSIONS_RINGTONE, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSoundAction(REQUEST_PERMISSIONS_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSIONS_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSoundAction(REQUEST_PERMISSIONS_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSIONS_ALARM_SOUND, position);
                    }
                }
                break;
            }

            // Shares the selected row through getNowPlayingText; a missing item or playlist gives
            // an error toast instead.
            case 4: {
                Intent sendIntent = null;
                if (shareEnabled) {
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            String text = getNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppNameProvider.getName(this, appNameIndex));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Remembers target and row, then makes sure external storage can be written. If permission is
     * missing it either explains first, with OK requesting the permission using the stored target
     * as request code, or requests directly, and returns; onRequestPermissionsResult continues
     * from there. With permission already granted it sets the sound at once and clears the pending
     * pair.
     */
    private void startSoundAction(int requestCode, int position) {
        pendingSoundType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio564844.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;

                                    case AlertDialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request.
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // pendingTrackIndex was set to position just above.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_RINGTONE: {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_PERMISSIONS_NOTIFICATION_SOUND: {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_PERMISSIONS_ALARM_SOUND: {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes equal the sound targets, so each case sets its sound type when the first
     * result is granted; an empty result array counts as refused. The pending pair is cleared
     * after every result, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSIONS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSIONS_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Remembers target and row, then asks whether to open the system screen that grants this
     * package write-settings access; onActivityResult picks the flow up when that screen returns.
     */
    private void requestWriteSettings(int soundType, int position) {
        pendingSoundType = soundType;
        pendingTrackIndex = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI tells the settings screen which app to show.
                                intent.setData(Uri.parse("package:com.Torravel.LaguDidiKempotPopuler"));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;
                            }

                            case AlertDialog.BUTTON_NEGATIVE:
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M this permission is granted at install time, so only M and later ask the
     * system.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Entry point for fetch results. loadTask and trackInfoItem are cleared at once, so a late
     * cancel of the spinner finds nothing to cancel; the dialog swap is posted to the main-thread
     * handler, so callers on other threads are fine: spinner removed, text filled, scroll reset to
     * the top, details dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        loadTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Turns an item and optional listener stats into dialog text. With stats other than the value
     * returned by ListenerStats.empty() (compared by reference), a non-empty song title follows
     * after a blank line, e.g. title Alpha and song Beta give Alpha, blank line, Beta; the stats
     * block lists online or offline (status non-zero means online), current and unique listeners,
     * peak, maximum and bitrate on separate lines. Without stats the block is empty. Artist, album
     * and year are always blank, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        if (stats != null && stats != ListenerStats.empty()) {
            final String lineSep = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = getString(
                    (stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSep + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                    lineSep + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                    lineSep + getString(R.string.metadata_max_listeners, stats.maxListeners) +
                    lineSep + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URL that differs from lastBadStatsUrl; a URL that failed before skips
     * the network fetch and shows empty stats instead.
     */
    private boolean isNewUrl(String uri) {
        return (uri != null && !uri.equals(lastBadStatsUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The details view is kept in trackInfoView; OK and cancel both mark the dialog as
                // closed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_PROGRESS: {
                // Spinner for a running fetch; cancelling it cancels the task, forgets the item
                // and removes the dialog so it is created fresh next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Runs each time a managed dialog is shown. For the details dialog it fills each section from
     * the trackInfo fields, showing heading, divider and text only when the text is non-empty; for
     * the spinner it starts the fetch that fits the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows a placeholder instead of hiding the title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the text has been laid
                        // out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Chooses the fetch: live streams get listener stats unless their URL failed before,
            // in which case empty stats are shown directly; other items are read from an asset
            // file descriptor or from their URL. Each task reports to a callback holding this
            // activity and the item.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewUrl(item.url)) {
                        trackInfoItem = item;
                        Audio564844StreamStatsCallback callback = new Audio564844StreamStatsCallback(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        loadTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Audio564844TrackInfoCallback callback = new Audio564844TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        loadTask = assetInfoTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder music and url a.mp3 open music/a.mp3.
                            String assetFilePath = item.url;
                            String playlistPath = currentPlaylist != null ? currentPlaylist.folder : null;
                            String assetPath = assetFilePath;
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                assetPath = playlistPath + "/" + assetFilePath;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            // An asset that cannot be opened ends the fetch, and
                            // Audio564844EmptyTrackInfo is posted for the item instead.
                            ioe.printStackTrace();
                            loadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio564844EmptyTrackInfo(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        loadTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // No item to fetch, so an error runnable is posted.
                handler.post(new Audio564844TrackInfoError(this));
            }
        }
    }

    /**
     * Back from the write-settings screen: with access now granted, the remembered sound action
     * resumes through the storage permission flow; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    startSoundAction(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True unless the telephony manager reports no phone radio; a missing manager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands a track to SetRingtoneService for the given RingtoneManager type after checking, in
     * order, that external storage is mounted, a playlist exists, the row is valid, the item is
     * not a live stream and, for ringtones only, that the device has telephony. Each failed check
     * shows its own toast. Item, playlist folder and type travel as intent extras.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem selectedItem = null;
                if (currentPlaylist.isValidIndex(position)) {
                    selectedItem = currentPlaylist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Localised name of a sound type for toasts; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String type = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                type = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                type = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                type = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return type;
    }

    /**
     * Formats an item for sharing. With a title, the present artist, album and year are added in
     * parentheses separated by commas, and the URL follows after a space when the item has one:
     * title T, artist A, year Y give T (A, Y) and then the URL. Without a title only the URL is
     * used. The result always goes through the listening_to string, so a null item still yields it
     * with empty text.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    nowPlayingText = item.url;
                }
            } else {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;

                boolean artistExists = artistText != null && artistText.length() > 0;
                boolean albumExists = albumText != null && albumText.length() > 0;
                boolean yearExists = yearText != null && yearText.length() > 0;

                if (artistExists || albumExists || yearExists) {
                    title += " (";

                    if (artistExists) {
                        title += artistText;
                        if (albumExists) {
                            title += ", " + albumText;
                        }
                        if (yearExists) {
                            title += ", " + yearText;
                        }
                    } else if (albumExists) {
                        title += albumText;
                        if (yearExists) {
                            title += ", " + yearText;
                        }
                    } else if (yearExists) {
                        title += yearText;
                    }

                    title += ")";
                }

                nowPlayingText = title;
                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
        }
        return getString(R.string.listening_to,
                nowPlayingText);
    }

    @Override
    public void onClick(View v) {
        // Routes control bar taps by view id.
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the playlist to the service and plays its current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (currentPlaylist != null) {
                    trackIndex = currentPlaylist.getCurrentIndex();
                }
                intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this list; otherwise only the
            // local cursor moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and toasts the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; if the menu does not
     * exist yet, progressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service, looking the seek bar up afresh each time.
     * When the service plays this list the bar is enabled, its maximum set to the duration,
     * position and times shown, the updater started while playing and a seek listener installed;
     * otherwise bar, times, title and blink go to the no-track state. Without a seek bar nothing
     * is done.
     */
    private void refreshPlayback() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was not cached, nothing was shown
                    // yet, or it shows the no-track text, so an error message or now-playing text
                    // already shown is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seek = audioService.getPosition();
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTime(TimeFormat.format(seek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int dur = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    if (dur != -1) {
                        setTotalTime(TimeFormat.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar arg0, int progress, boolean fromTouch) {
                        // Only user drags act; they seek the service only while it plays this
                        // list, but the time label follows the thumb either way.
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }
                });

                // audioService is non-null here, since this branch requires isPlayingThisPlaylist.
                setPlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting a SAVE
     * into the playlist file.
     */
    private void savePlaylistFile() {
        Intent request = new Intent("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.action.SAVE", null, this, Audio564844_PlaylistManager.class);
        request.putExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio564844_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(request);
    }

    /**
     * Shows pause while the flag is set and the service plays this list, and play otherwise, so
     * one of the two buttons is visible at a time.
     */
    private void setPlayControls(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other mode
     * restore the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one uses its own drawable; all-tracks uses the normal repeat drawable, and of its two
     * tint calls the last, activeColor, is the one in effect; off uses the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeat) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A single Toast is reused, so rapid mode changes replace the message instead of stacking new
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lazy view lookups: each finds its view once and does nothing if the layout lacks it.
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
     * statusText is updated even when the view is missing, because refreshPlayback and the
     * receivers compare against it and it is saved with the instance.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the timer and forces the time label visible so it is not left hidden mid-blink; does
     * nothing before the label has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Zeros the seek bar and current time after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the cache service is bound, the name is non-empty and a file exists at the cache
     * service's path for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its position. When
     * the service holds a different instance that matches the new list, its current index carries
     * over if the item there still equals the playing item; otherwise the playing item is looked
     * up in the new list, first by item and then by URL. The new list also takes the service's
     * playback state. A non-matching live list makes the method return without handing over.
     */
    private void applySavedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist livePlaylist = audioService.getPlaylist();
            if (livePlaylist != null) {
                Playlist.prepare();
                if (!livePlaylist.isSameInstance(currentPlaylist)) {
                    if (!livePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = livePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(livePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            trackIndex = newPlaylist.indexOf(selectedItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(selectedItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service broadcasts into the control bar, but only while the service is playing this
     * activity's list; events for other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.Torravel.LaguDidiKempotPopuler.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.STATE");
                intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing: title from the service, pause shown, blink stopped, position
                    // zeroed.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControls(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Playing: full refresh, which also restarts the progress updater.
                    case Playing: {
                        refreshPlayback();
                        setPlayControls(true);
                        stopBlinking();
                        break;
                    }

                    // Paused: play shown and the time label starts blinking.
                    case Paused: {
                        setPlayControls(false);
                        startBlinking();
                        break;
                    }

                    // Stopped: position and time reset, play shown, and the title blanked unless
                    // it already reads no-track.
                    case Stopped: {
                        resetSeekBar();
                        setPlayControls(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // The list is redrawn after every state change so row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label only once the bar has been found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.Torravel.LaguDidiKempotPopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }

            } else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track placeholder; while the service is stopped and
                // the title shows something other than the placeholder, new text is blanked so a
                // stopped player keeps an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);

            } else if ("com.Torravel.LaguDidiKempotPopuler.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.extra.ERROR_MESSAGE");

                // An error replaces the title with its message.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles playlist manager results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service's list is ours is checked before currentPlaylist is
                // replaced, so the comparison is against the previous list; a service with no list
                // also counts.
                boolean listIsCurrentlyPlaying = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(currentPlaylist)) {
                        listIsCurrentlyPlaying = true;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The loaded list comes through the manager's static getter; stored repeat and
                // shuffle override what it carries, then it is reconciled with the service, shown,
                // saved again and, when the service was on our list or empty, given to the
                // service.
                Playlist retrievedList = Audio564844_PlaylistManager.getCurrentPlaylist();
                if (retrievedList != null) {
                    currentPlaylist = retrievedList;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    applySavedPlaylist(currentPlaylist);

                    updateAdapter();

                    updateModeIcons();

                    savePlaylistFile();

                    if (listIsCurrentlyPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    // Controls are refreshed and blinking resumes if the service is paused on this
                    // list.
                    refreshPlayback();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist file, so one is built by expanding the resources.
                expandPlaylist();

            } else if ("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, minus the save, since the expand request asked the
                // manager to save afterwards; refresh progress ends whether or not a list arrived.
                boolean listIsCurrentlyPlaying = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist)) {
                        listIsCurrentlyPlaying = true;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist retrievedList = Audio564844_PlaylistManager.getCurrentPlaylist();
                if (retrievedList != null) {
                    currentPlaylist = retrievedList;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    applySavedPlaylist(currentPlaylist);
                    updateAdapter();
                    updateModeIcons();

                    if (listIsCurrentlyPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();

            } else if ("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Torravel.LaguDidiKempotPopuler.Audio564844.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion failure stops the refresh progress; load and save failures
                // change nothing here.
                String statusName = intent.getStringExtra("com.Torravel.LaguDidiKempotPopuler.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache record with the files on disk and with
     * what the service is playing; owner must be set before execute, and the Boolean result says
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio564844 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshList = false;

            if (owner.currentPlaylist != null && owner.audioCacheService != null) {
                // With caching disabled no file counts as valid, so pinned records get unpinned
                // and downloaded ones reset.
                boolean keepFiles = CachePreferences.isCacheEnabled();
                boolean redownload = CachePreferences.isAutoQueueEnabled();

                if (owner.audioService != null) {
                    // Only the service's current item, and only while it plays this list, gets a
                    // live status; otherwise items are compared against AudioItem.empty().
                    boolean isCurrentlyPlaying =
                            owner.currentPlaylist.matches(owner.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (isCurrentlyPlaying) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int numTracks = owner.currentPlaylist.size();

                    for (int i = 0; i < numTracks; i++) {
                        // Checked on each item so a cancel from onStop ends the pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (owner.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(key);
                            // A pinned record with no valid file is unpinned; an unpinned
                            // DOWNLOADED record is pinned when its file exists, else reset to
                            // NONE; either change marks the list for redraw.
                            if (cacheItem.pinned) {
                                boolean cacheIsValid = false;
                                if (keepFiles) {
                                    cacheIsValid = owner.cacheFileExists(cacheItem.fileName);
                                }

                                if (!cacheIsValid) {
                                    owner.audioCacheService.setPinned(key, false);
                                    refreshList = true;
                                }
                            } else {
                                CacheItem.CacheState status = cacheItem.state;
                                if (status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheIsValid = false;
                                    if (keepFiles) {
                                        cacheIsValid = owner.cacheFileExists(cacheItem.fileName);
                                    }

                                    if (cacheIsValid) {
                                        owner.audioCacheService.setPinned(key, true);
                                    } else {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                            }

                            // Queued items are downloaded again when auto-queue is on; records
                            // still marked playing or streaming that are not the current item are
                            // set to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (redownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    owner.audioCacheService.download(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentlyPlaying || !isCurrentItem) {
                                    owner.audioCacheService.setStatus(key,
                                            CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }
                        }

                        // Only the current item of the playing list continues, taking STREAMING,
                        // PLAYING or PAUSED from the service.
                        if (!isCurrentlyPlaying || !isCurrentItem) {
                            continue;
                        }

                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                            }
                            refreshList = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                            refreshList = true;
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded checks run.
                    int numTracks = owner.currentPlaylist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.url;

                        if (owner.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(key);
                            if (cacheItem.pinned) {
                                boolean cacheIsValid = false;
                                if (keepFiles) {
                                    cacheIsValid = owner.cacheFileExists(cacheItem.fileName);
                                }

                                if (!cacheIsValid) {
                                    owner.audioCacheService.setPinned(key, false);
                                    refreshList = true;
                                }

                            } else {
                                CacheItem.CacheState status = cacheItem.state;
                                if (status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheIsValid = false;
                                    if (keepFiles) {
                                        cacheIsValid = owner.cacheFileExists(cacheItem.fileName);
                                    }

                                    if (cacheIsValid) {
                                        owner.audioCacheService.setPinned(key, true);
                                    } else {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }

            } else if (owner.currentPlaylist != null) {
            }

            return new Boolean(refreshList);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list alone; otherwise any change triggers a redraw.
            boolean refreshList = ((Boolean) result).booleanValue();

            if (!isCancelled() && refreshList) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
