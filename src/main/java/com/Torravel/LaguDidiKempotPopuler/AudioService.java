/*
 * The playback service: plays the playlist a screen hands it with MediaPlayer, follows its repeat and
 * shuffle modes, tells the screens its state by local broadcasts and shows a notification while it plays.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing follows prepareAsync, and Playing follows onPrepared or a resume. Paused is
     * reached only from Playing, and Stopped follows stop or a failed track.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.Torravel.LaguDidiKempotPopuler.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String EXTRA_PREFIX = PREFIX + "extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy, so the static onPlaylistLoaded reaches the running
     * service, if there is one; it is volatile because that call may come from any thread.
     */
    private static volatile AudioService instance;
    // The owner screen of each expanded playlist, which the expansion does not carry over.
    private static final Map<String, String> owners = new ConcurrentHashMap<>();

    /** The track a pending download-then-play starts once its playlist is loaded. */
    int startIndex;
    /**
     * This is volatile, and play and onCompletion read it into a local, so one call works on one
     * playlist even if setPlaylist replaces it meanwhile.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * True for web files and live streams, and false only for assets.
     */
    private volatile boolean streaming;
    /**
     * autoStart and pendingPlaylistId describe a download-then-play that is waiting for its
     * playlist. autoStart is cleared when that playlist arrives, when the load intent turns out to
     * be cancelled, or by setAutoStart(false).
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcasts the position once a second while Playing and stops rescheduling otherwise.
     * setState removes any queued run on every change and posts it once on entering Playing, so
     * two chains never run side by side.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** A playlist manager loaded a playlist: a pending download-then-play of it starts now. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Copied to a local because onDestroy may null the field before the posted run executes.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // The check and the start run on the main thread, where onStartCommand also changes
            // autoStart and pendingPlaylistId.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only the awaited playlist starts. With pendingPlaylistId "p1", a loaded "p2"
                    // does nothing, and so does a request already cancelled through
                    // setAutoStart(false).
                    if (service.autoStart && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.autoStart = false;
                        service.setPlaylist(loaded);
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    /** A playlist manager expanded this playlist: its owner screen is kept for the expanded one. */
    public static void onPlaylistExpanded(Playlist before) {
        // Playlists without an id or an owner screen are not recorded, and a later expansion of
        // the same id overwrites the entry.
        if (before != null && before.id != null && before.ownerClass != null) {
            owners.put(before.id, before.ownerClass);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which no action string equals, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // When the TRACK_INDEX extra is missing, the index is 0.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // This needs both the id and a load intent, plus a playlist not already held; if a
            // playlist with the same id is held, the track plays straight away.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Download-then-play of a playlist this service does not hold: its manager loads it first.
                pendingPlaylistId = playlistId;
                startIndex = index;
                autoStart = true;
                try {
                    // Sending asks for the playlist to be loaded, and onPlaylistLoaded then plays
                    // startIndex.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending start; pendingPlaylistId keeps its
                    // value but is no longer acted on.
                    autoStart = false;
                }
            } else {
                play(index < 0 ? startIndex : index); // Play with no track chosen yet: the start track
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            play(playlist.getCurrentIndex());
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        Playlist list = playlist;
        // A null playlist, or a null item for this index, leaves playback untouched.
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Playback resumes only for the very same paused object. Any other item, or the same one
        // while Preparing or Playing, is released and prepared anew.
        if (state == PlaybackState.Paused && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before the new one is made, so only one MediaPlayer is held.
        releasePlayer();
        list.setCurrentIndex(index);
        // Set before preparation so that fail can name this track if it cannot be opened.
        currentItem = item;
        streaming = !item.isAsset();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder: folder "songs" and url "a.mp3"
                // give "songs/a.mp3", while an empty folder gives "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(list.folder) ? item.url : list.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Returns at once; later, onPrepared starts playback or onError fails the track.
            player.prepareAsync();
        } catch (Exception e) {
            fail();
            return;
        }
        // Listeners get STATE_CHANGED first, from setState, then TRACK_CHANGED and then the new
        // now-playing text.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void pause() {
        // Only a playing track can be paused; a Preparing or Stopped one is left as it is.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // A track that can't be played: the screens show the message, playback stops.
    private void fail() {
        // A null title falls back to the url in the error message.
        String name = currentItem.title != null ? currentItem.title : currentItem.url;
        releasePlayer();
        // Stopped drops the foreground notification, but unlike stop this does not end the
        // service.
        setState(PlaybackState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, name)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player starts before the state turns Playing, so the position updater posted by
        // setState reads a running player.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        if (list == null) {
            stop();
            return;
        }
        // One track: the same again. All tracks: the next, the first after the last. Off: stops after the last.
        if (list.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            // next returning false is taken as a wrap past the last track. With repeat OFF that
            // ends playback; otherwise the new current index plays. For example, with three
            // tracks, OFF, and track 2 finishing, next gives false and stop runs.
            boolean wrapped = !list.next(Playlist.AdvanceMode.MANUAL);
            if (wrapped && list.repeatMode == Playlist.RepeatMode.OFF) {
                stop();
                return;
            }
        }
        // With ONE_TRACK the index is unchanged, and play restarts the track because the state is
        // Playing, not Paused.
        play(list.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Any queued position update is removed first, so entering Playing again never stacks two
        // updaters.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            // While Preparing or Playing the service runs in the foreground with its notification.
            // Paused leaves the foreground but keeps the notification, and Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private android.app.Notification buildNotification() {
        // From Android O on, a notification channel is required; creating one that already exists
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        String owner = playlist != null ? playlist.ownerClass : null;
        // Tapping the notification opens the playlist's owner screen by class name, or
        // MainActivity when no owner is known.
        Intent open = (owner != null ? new Intent().setClassName(this, owner) : new Intent(this, MainActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .build();
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
    }

    private void broadcast(Intent intent) {
        // Every broadcast from this service gets CATEGORY_DEFAULT added.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // A playlist without an owner screen gets the one onPlaylistExpanded recorded for its id,
        // if any; an ownerClass that is already set is kept.
        if (newPlaylist != null && newPlaylist.ownerClass == null && newPlaylist.id != null) {
            newPlaylist.ownerClass = owners.get(newPlaylist.id);
        }
        playlist = newPlaylist;
    }

    /** false cancels the start of a pending download-then-play. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is prepared: its duration and position mean something. */
    public boolean hasTrack() {
        // Preparing and Stopped report no track, so getDuration and getPosition answer -1 then.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        AudioItem item = currentItem;
        // Returns null when there is no current item, and the url when the title is empty or null.
        return item == null ? null : TextUtils.isEmpty(item.title) ? item.url : item.title;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int position) {
        // Ignored without a prepared track; otherwise the new position is broadcast at once rather
        // than at the next updater tick.
        if (hasTrack()) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then answers OFF and
        // getShuffleMode SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
