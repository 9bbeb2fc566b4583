package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio564799Test {
    private final ScreenHost host = new ScreenHost();

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherAndPlaysATrack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int entry = Arrays.asList(main.getResources().getStringArray(R.array.main_screen_classes)).indexOf(Audio564799.class.getName());
        list.performItemClick(list.getChildAt(entry), entry, entry);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Audio564799.class.getName(), started.getComponent().getClassName());

        Audio564799 screen = host.open(Audio564799.class).get();
        host.tapTrack(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Audio564799_2.wav", host.audioService.getCurrentItem().url);
        assertEquals("Track 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    /** Chooses Track info in a row's context menu and waits for the dialog that $16, $17 or $18 opens. */
    private View trackInfo(Audio564799 screen, int row) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        for (int wait = 0; wait < 200 && !screen.trackInfoReady; wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it each time
        screen.removeDialog(2);
        return info.findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndItsFileThenNothingWithoutAPendingItem() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Didi Kempot");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio564799 screen = host.open(Audio564799.class).get();

        View info = trackInfo(screen, 0);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Didi Kempot", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("Audio564799_1.wav", text(info, R.id.description_text));
        assertNull(screen.pendingItem);
        assertNull(screen.pendingTask);

        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAStreamsStatsOrWithoutThemItsTitleAsForAnAssetThatCannotBeOpened() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Stasiun Balapan</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            Playlist saved = new Playlist.PlaylistExpander("Audio564799/playlist_1005269_245788_564799", null).addTracks(
                    new String[] {stream, "http://127.0.0.1:1/stream", "missing.wav"}, new String[] {"Radio", "Silent radio", "Lost"},
                    new String[] {"", "", ""}, new String[] {"LIVE_STREAM", "LIVE_STREAM", "ASSET"}).build();
            new Playlist.PlaylistLoader(saved).save(host.app, "Audio564799_playlist.json");
            Audio564799 screen = host.open(Audio564799.class).get();

            View info = trackInfo(screen, 0);
            assertEquals("Radio\n\nStasiun Balapan", text(info, R.id.title_text).replace(System.lineSeparator(), "\n"));
            assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
            assertEquals(stream, text(info, R.id.description_text));

            info = trackInfo(screen, 1);
            assertEquals("Silent radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("http://127.0.0.1:1/stream", screen.streamError);

            info = trackInfo(screen, 2);
            assertEquals("Lost", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            assertEquals("missing.wav", text(info, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }
}
