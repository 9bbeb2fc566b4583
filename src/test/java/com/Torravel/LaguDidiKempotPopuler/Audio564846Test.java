package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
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
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio564846Test {
    private final ScreenHost host = new ScreenHost();

    @After
    public void closeScreens() {
        host.close();
    }

    /** Chooses this screen in the launcher and opens the screen the launcher starts. */
    private ActivityController<Audio564846> openFromLauncher() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int i = Arrays.asList(main.getResources().getStringArray(R.array.main_screen_classes)).indexOf(Audio564846.class.getName());
        list.performItemClick(list.getChildAt(i), i, i);
        assertEquals(Audio564846.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        return host.open(Audio564846.class);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void opensFromTheLauncherAndPlaysATrack() {
        ActivityController<Audio564846> controller = openFromLauncher();
        host.tapTrack(controller.get(), 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Track 2", text(controller.get(), R.id.track_title));
        assertEquals("0:02", text(controller.get(), R.id.time_total));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());

        // Playback goes on when the screen closes, and the screen shows it again when reopened
        controller.pause().stop().destroy();
        Audio564846 reopened = openFromLauncher().get();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Track 2", text(reopened, R.id.track_title));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
    }

    /** Long-presses a row, chooses Track info and waits for its task; the track-info dialog's view. */
    private View trackInfo(Audio564846 screen, int position) throws Exception {
        // Android prepares a managed dialog at each showDialog, Robolectric only when it creates it
        screen.removeDialog(2);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        if (screen.metadataTask != null) {
            screen.metadataTask.get(10, TimeUnit.SECONDS);
        }
        host.pump();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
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
            new Playlist.PlaylistLoader(saved).save(host.app, "Audio564846_playlist.json");
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Didi Kempot");
            Audio564846 screen = openFromLauncher().get();

            // An asset: its title and description; 846's own code shows no tags, though the asset has some
            View info = trackInfo(screen, 0);
            assertEquals("Track 1", text(info, R.id.title_text));
            assertEquals("A short tone", text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

            // A stream: the song playing and the listener stats from its server
            info = trackInfo(screen, 1);
            assertEquals("Radio\n\nStasiun Balapan", text(info, R.id.title_text));
            assertEquals("On air\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                    text(info, R.id.shoutcast_text));

            // A stream whose server gives no stats: the dialog opens without them, and the stream is not asked again
            statsPage[0] = "Stream offline";
            assertEquals(View.GONE, trackInfo(screen, 1).findViewById(R.id.shoutcast_text).getVisibility());
            statsPage[0] = "12,1,40,100,9,128,Stasiun Balapan";
            assertEquals(View.GONE, trackInfo(screen, 1).findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(2, requests[0]);
        } finally {
            server.stop(0);
        }
    }
}
