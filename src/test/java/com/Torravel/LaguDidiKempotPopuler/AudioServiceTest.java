/*
 * Exercises AudioService under Robolectric by creating it with a START intent, taking the instance
 * out of the binder that onBind returns, and then feeding it command intents through
 * onStartCommand. Each local broadcast the service sends is shortened into a string in one shared
 * list. After the main looper is drained, each test compares the exact run of state, title text,
 * position and error events. Shadow media players report a 3000 ms length and are recorded as they
 * are created, so tests can count players and fire an error on a chosen one. Playlists are built
 * in memory, or saved to a file and loaded through a playlist manager.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives AudioService as the screens do: bound with START, commanded by intents, heard through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name used here; full names are
     * built by appending to it.
     */
    private static final String P = "com.Torravel.LaguDidiKempotPopuler.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shortened broadcasts in arrival order; send clears it first, so after a send it holds only
     * that command's events.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every ShadowMediaPlayer created during a test, in creation order, so index 1 is the second
     * player the service made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source gets a 3000 ms duration and no preparation delay, so a track completes
        // once the looper has been idled for 3000 ms and its position follows looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        // With CATEGORY_DEFAULT listed, broadcasts that carry that category match as well as those
        // that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keeps only the text after the last dot, so P + "broadcast.STATE_CHANGED" becomes
                // STATE_CHANGED.
                String action = i.getAction().replaceAll(".*\\.", "");
                // State changes are stored as the bare state name; text, position and error
                // broadcasts get a "text ", "at " or "error " prefix; TRACK_CHANGED is stored as
                // its name. A missing position shows as -1.
                heard.add(action.equals("STATE_CHANGED") ? i.getStringExtra(P + "extra.STATE")
                        : action.equals("NOW_PLAYING_TEXT_CHANGED") ? "text " + i.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : action.equals("POSITION_CHANGED") ? "at " + i.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : action.equals("ERROR") ? "error " + i.getStringExtra(P + "extra.ERROR_MESSAGE") : action);
            }
        }, filter);
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        // onStartCommand is not run for START; onBind returns a ServiceBinder whose
        // serviceReference leads back to the instance that the tests then call directly.
        ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class, start).create().get().onBind(start);
        service = (AudioService) binder.serviceReference.get();
    }

    /**
     * Delivers one command with the given track index, then idles the main looper so that posted
     * work and broadcasts run before returning; the result is the shared list itself, so the next
     * send overwrites it.
     */
    private List<String> send(String action, int trackIndex) {
        heard.clear();
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    /**
     * Titles are "Track 1", "Track 2" and so on, one per url, and are also passed as the third
     * array; types pair with urls by position, and ownerClass is the class the notification should
     * open.
     */
    private static Playlist playlist(String id, String owner, String[] urls, String... types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        String[] titles = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + (i + 1);
        }
        Playlist playlist = expander.addTracks(urls, titles, titles, types).build();
        playlist.ownerClass = owner;
        return playlist;
    }

    /**
     * Two asset tracks owned by the Audio564821 screen.
     */
    private static Playlist assets() {
        return playlist("Audio564821/playlist_1", P + "Audio564821", new String[] {"Audio564821_1.wav", "Audio564821_2.wav"}, "ASSET", "ASSET");
    }

    /**
     * Class name of the component that the last foreground notification's content intent starts,
     * that is, the screen a tap opens.
     */
    private String notificationTarget() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void playsPausesSeeksStepsAndStops() {
        service.setPlaylist(assets());
        // Playing index 1 prepares, announces the track and its title, starts, and reports
        // position 0, in that order.
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "text Track 2", "Playing", "at 0"), send(service.getPlayAction(), 1));
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(3000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(P + "Audio564821", notificationTarget());

        heard.clear();
        // With a 3000 ms track, idling for 1000 ms produces exactly one position broadcast, at
        // 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("at 1000"), heard);
        assertEquals(1000, service.getPosition());
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // heard was not cleared before the seek, so index 0 is still "at 1000" and index 1 is the
        // seek's broadcast.
        assertEquals("at 2000", heard.get(1));

        assertEquals(Arrays.asList("Paused"), send(service.getPauseAction(), 0));
        assertTrue(service.isPaused());
        // Resuming keeps the 2000 ms position, and the single recorded player shows that no new
        // player was made.
        assertEquals(Arrays.asList("Playing", "at 2000"), send(service.getPlayAction(), 1));
        assertEquals(1, players.size());

        // Next moves from Track 2 to Track 1 and Previous moves back again; element 2 of each run
        // is the title text, after the state and TRACK_CHANGED entries.
        assertEquals("text Track 1", send(service.getNextAction(), 0).get(2));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("text Track 2", send(service.getPreviousAction(), 0).get(2));

        assertEquals(Arrays.asList("Stopped"), send(service.getStopAction(), 0));
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionMovesOnAsTheRepeatModeSays() {
        Playlist playlist = assets();
        service.setPlaylist(playlist);
        // Index -1 means no track is chosen.
        send(service.getPlayAction(), -1);
        assertEquals("Play with no track chosen starts the first", 0, playlist.getCurrentIndex());
        send(service.getPlayAction(), 1);
        // Index 1 is the last track; idling its full 3000 ms completes it, and with the default
        // repeat mode the service stops instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue("off: stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // ALL_TRACKS wraps from the last track to index 0 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        heard.clear();
        // ONE_TRACK replays the same track on completion, so a fresh Preparing is heard while the
        // index stays 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(heard.contains("Preparing"));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void webFilesAndStreamsPlayAndATrackThatCannotGivesAnError() {
        // Types pair with urls by position: a web file, a live stream, and an asset name with no
        // file behind it.
        service.setPlaylist(playlist("web", null, new String[] {"http://localhost/a.mp3", "http://localhost/live", "missing.wav"},
                "WEB_FILE", "LIVE_STREAM", "ASSET"));
        send(service.getPlayAction(), 0);
        // A web file counts as streaming, and a playlist with no owner makes the notification open
        // MainActivity.
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(P + "MainActivity", notificationTarget());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying() && service.getCurrentItem().type.isLive());

        heard.clear();
        // The second player created in this test is the live stream's; firing its error listener
        // makes the service report Stopped and then an error naming the track.
        players.get(1).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Stopped", "error Unable to play Track 2"), heard);
        // The missing asset fails at once with the same pair of broadcasts.
        assertEquals(Arrays.asList("Stopped", "error Unable to play Track 3"), send(service.getPlayAction(), 2));
    }

    @Test
    public void downloadThenPlayLoadsThePlaylistThroughItsManager() throws Exception {
        Playlist shell = assets();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(shell.id, null);
        // The expanded copy has empty descriptions and is saved to the file that the manager's
        // load intent reads.
        Playlist expanded = expander.addTracks(new String[] {"Audio564821_1.wav", "Audio564821_2.wav"},
                new String[] {"Track 1", "Track 2"}, new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build();
        AudioService.onPlaylistExpanded(shell);
        new Playlist.PlaylistLoader(expanded).save(context, "Audio564821_playlist.json");

        Intent load = Audio564821_PlaylistManager.createLoadIntent(context, "Audio564821_playlist.json");
        Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", shell.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        // The service has no playlist, so instead of playing it fires the load PendingIntent and
        // stays without a playlist until the manager runs.
        service.onStartCommand(play, 0, 1);
        // The started service is only recorded by the application shadow, not run, so its action
        // can be compared with the load intent.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        assertNull(service.getPlaylist());

        // Running the manager on that intent loads the saved file; after idling, the service holds
        // the playlist with the shell's id and plays the requested index 1 with the owner's
        // notification.
        Robolectric.buildService(Audio564821_PlaylistManager.class).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shell.id, service.getPlaylist().id);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals(P + "Audio564821", notificationTarget());

        // A screen's hand-over cancels a pending start.
        send(service.getStopAction(), 0);
        service.setPlaylist(null);
        service.onStartCommand(play, 0, 1);
        // Turning auto-start off between the start request and the load means the loaded playlist
        // is not played, so the service ends stopped.
        service.setAutoStart(false);
        Robolectric.buildService(Audio564821_PlaylistManager.class).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
    }
}
