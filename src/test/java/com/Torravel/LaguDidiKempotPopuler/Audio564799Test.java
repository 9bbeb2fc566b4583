/*
 * Robolectric tests of the Audio564799 playlist screen, driven through a ScreenHost. They cover
 * playing a tapped track, the track-info dialog for an asset and for live streams with and without
 * listener stats, going to the playing track, and track info that still shows after the screen
 * turns. After each test, closeScreens closes whatever screens the host opened.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static com.Torravel.LaguDidiKempotPopuler.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio564799Test {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final ScreenHost host = new ScreenHost();

    @After
    public void closeScreens() {
        // Runs after every test, whether it passes or fails.
        host.close();
    }

    @Test
    public void opensAndPlaysATrack() {
        Audio564799 screen = host.open(Audio564799.class).get();
        host.tapTrack(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Audio564799_2.wav", host.audioService.getCurrentItem().url);
        assertEquals("Track 2", text(screen, R.id.track_title));
        // TimeFormat gives "0:02" for any length from 2000 to 2999 ms.
        assertEquals("0:02", text(screen, R.id.time_total));
    }

    /** The track-info dialog that a track-info callback opens, closed by its button. */
    private View trackInfo(Audio564799 screen, int row) throws InterruptedException {
        View info = host.trackInfo(screen, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return info;
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndItsFileThenNothingWithoutAPendingItem() throws Exception {
        // Every file descriptor the retriever is given maps to the key "asset", so any asset track
        // reports the metadata registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        // Only artist and year are registered, so the album tag stays empty and the dialog is
        // expected to hide album_text.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Didi Kempot");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio564799 screen = host.open(Audio564799.class).get();

        View info = trackInfo(screen, 0);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Didi Kempot", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("Audio564799_1.wav", text(info, R.id.description_text));
        // Once the dialog has shown, the screen no longer holds a pending item or task.
        assertNull(screen.pendingItem);
        assertNull(screen.pendingTask);

        // With nothing pending, asking for dialog 3 brings a toast instead of a dialog.
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAStreamsStatsOrWithoutThemItsTitleAsForAnAssetThatCannotBeOpened() throws Exception {
        // The handler answers every path with the stats page, including the /7.html request that
        // StreamInfoTask builds from the stream url.
        LocalServer server = new LocalServer(exchange -> LocalServer.reply(exchange, LocalServer.STATS_PAGE));
        try {
            String stream = server.base + "/stream";
            // The arrays run in parallel, one entry per row. The second stream points at loopback
            // port 1, where the test expects no stats. The third row is an asset name that cannot
            // be opened.
            Audio564799 screen = host.openWith(Audio564799.class, new String[] {stream, "http://127.0.0.1:1/stream", "missing.wav"},
                    new String[] {"Radio", "Silent radio", "Lost"}, new String[] {"", "", ""},
                    new String[] {"LIVE_STREAM", "LIVE_STREAM", "ASSET"});

            View info = trackInfo(screen, 0);
            // The title is the track title, a blank line, then the song from the last field of the
            // stats page. Line separators are turned into "\n" so the check does not depend on the
            // platform.
            assertEquals("Radio\n\nStasiun Balapan", text(info, R.id.title_text).replace(System.lineSeparator(), "\n"));
            // The listener count of 12 and the unique count of 9 are the first and fifth fields of
            // STATS_PAGE.
            assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
            assertEquals(stream, text(info, R.id.description_text));

            info = trackInfo(screen, 1);
            assertEquals("Silent radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            // The stream whose stats could not be had is the url the screen keeps as
            // lastBadStatsUrl, and no stats line is shown.
            assertEquals("http://127.0.0.1:1/stream", screen.lastBadStatsUrl);

            // An asset that cannot be opened still shows its title and its url, but no artist
            // line.
            info = trackInfo(screen, 2);
            assertEquals("Lost", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            assertEquals("missing.wav", text(info, R.id.description_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void goToCurrentTrackScrollsToThisListsPlayingTrack() throws Exception {
        Audio564799 screen = host.openLongList(Audio564799.class);
        host.tapTrack(screen, 2);
        // The returned position is the row that was tapped.
        assertEquals(2, host.goToCurrentTrack(screen));

        // Playing a track from another screen's list leaves this list with no playing track, so
        // going to the current track here gives a toast, and the position the test gets back is no
        // longer 2.
        host.tapTrack(host.open(Audio564821.class).get(), 0);
        assertTrue(host.goToCurrentTrack(screen) > 2);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsOnceTheScreenTurnedWhileItLoaded() throws Exception {
        // The dialog that shows after the screen is recreated while the tags load must still carry
        // the asset's artist tag.
        assertEquals("Didi Kempot", text(host.trackInfoAcrossATurn(Audio564799.class, 0), R.id.artist_text));
    }
}
