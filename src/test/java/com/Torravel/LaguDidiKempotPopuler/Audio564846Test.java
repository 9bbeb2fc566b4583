package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio564846Test {
    private Application app;
    private AudioService service;

    @Before
    public void startPlayer() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Hands the services the screen started their intents: the player's commands and the manager's requests. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 0);
            } else {
                Robolectric.buildIntentService(Audio564846_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<Audio564846> openFromLauncher() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int i = Arrays.asList(main.getResources().getStringArray(R.array.main_screen_classes)).indexOf(Audio564846.class.getName());
        list.performItemClick(list.getChildAt(i), i, i);
        ActivityController<Audio564846> screen = Robolectric.buildActivity(Audio564846.class, shadowOf(main).getNextStartedActivity()).setup();
        runServices();
        return screen;
    }

    private View row(Audio564846 screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private String text(Audio564846 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherAndPlaysATrack() {
        ActivityController<Audio564846> controller = openFromLauncher();
        Audio564846 screen = controller.get();
        row(screen, 1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Playback goes on when the screen closes, and the screen shows it again when reopened
        controller.pause().stop().destroy();
        runServices();
        Audio564846 reopened = openFromLauncher().get();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 2", text(reopened, R.id.track_title));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
    }

    /** Long-press a row, choose Track info, wait for its task; the track-info dialog's view. */
    private View trackInfo(Audio564846 screen, int position) throws Exception {
        // Android prepares a managed dialog at each showDialog, Robolectric only when it creates it
        screen.removeDialog(2);
        row(screen, position).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        if (screen.metadataTask != null) {
            screen.metadataTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private int visibility(View info, int id) {
        return info.findViewById(id).getVisibility();
    }

    @Test
    public void ownTrackInfoCodeShowsAnAssetsFieldsAndAStreamsListenerStats() throws Exception {
        String[] statsPage = {"12,1,40,100,9,128,Stasiun Balapan"};
        int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests[0]++;
            byte[] body = statsPage[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The saved playlist the screen loads: a bundled track and a stream on this machine
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            Playlist saved = new Playlist.PlaylistExpander("Audio564846/playlist_1005269_245788_564846", null)
                    .addTracks(new String[] {"Audio564846_1.wav", stream}, new String[] {"Track 1", "Radio"},
                            new String[] {"A short tone", "A live stream"}, new String[] {"ASSET", "LIVE_STREAM"})
                    .build();
            new Playlist.PlaylistLoader(saved).save(app, "Audio564846_playlist.json");
            Audio564846 screen = openFromLauncher().get();

            // An asset: its title and description; 846's own code shows no tags
            View info = trackInfo(screen, 0);
            assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("A short tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            assertEquals(View.GONE, visibility(info, R.id.artist_text));
            assertEquals(View.GONE, visibility(info, R.id.shoutcast_text));
            ShadowDialog.getLatestDialog().dismiss();

            // A stream: the song playing and the listener stats from its server
            info = trackInfo(screen, 1);
            assertEquals("Radio\n\nStasiun Balapan", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("On air\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                    ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();

            // A stream whose server gives no stats: the dialog opens without them, and the stream is not asked again
            statsPage[0] = "Stream offline";
            assertEquals(View.GONE, visibility(trackInfo(screen, 1), R.id.shoutcast_text));
            ShadowDialog.getLatestDialog().dismiss();
            statsPage[0] = "12,1,40,100,9,128,Stasiun Balapan";
            assertEquals(View.GONE, visibility(trackInfo(screen, 1), R.id.shoutcast_text));
            assertEquals(2, requests[0]);
        } finally {
            server.stop(0);
        }
    }
}
