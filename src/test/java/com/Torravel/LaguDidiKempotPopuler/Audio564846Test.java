/*
 * Robolectric tests for the Audio564846 screen, whose playlist rows may be bundled assets or live
 * streams. Track info for an asset is checked to show its tags and file, with no stream stats. For
 * a stream it shows the song on air and the listener stats fetched from a local HTTP server. A
 * stream whose server gives no stats is checked to be asked only once. The other tests cover
 * playback, go-to-current-track and track info across a rotation.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static com.Torravel.LaguDidiKempotPopuler.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio564846Test {
    private final ScreenHost host = new ScreenHost();

    @After
    public void closeScreens() {
        host.close();
    }

    @Test
    public void opensAndPlaysATrack() {
        Audio564846 screen = host.open(Audio564846.class).get();
        host.tapTrack(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        // Once playback starts, the pause button is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAStreamsListenerStats() throws Exception {
        // One-element arrays let the server lambda read a page the test swaps later and keep a
        // request count the test can check.
        String[] statsPage = {LocalServer.STATS_PAGE};
        int[] requests = {0};
        // The server answers every request with whatever page is current and counts each one.
        LocalServer server = new LocalServer(exchange -> {
            requests[0]++;
            LocalServer.reply(exchange, statsPage[0]);
        });
        try {
            // The saved playlist the screen loads: a bundled track and a stream on this machine
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            DataSource asset = DataSource.toDataSource("asset");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Didi Kempot");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stasiun Balapan");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            // The four arrays are parallel, one entry per row for url, title, description and
            // type: row 0 is a bundled asset and row 1 streams from the local server.
            Audio564846 screen = host.openWith(Audio564846.class, new String[] {"Audio564846_1.wav", server.base + "/stream"},
                    new String[] {"Track 1", "Radio"}, new String[] {"A short tone", "A live stream"}, new String[] {"ASSET", "LIVE_STREAM"});

            // An asset, through 846's own closures: its title, tags and file
            View info = host.trackInfo(screen, 0);
            assertEquals("Track 1", text(info, R.id.title_text));
            assertEquals("Didi Kempot", text(info, R.id.artist_text));
            assertEquals("Stasiun Balapan", text(info, R.id.album_text));
            assertEquals("1999", text(info, R.id.year_text));
            assertEquals("Audio564846_1.wav", text(info, R.id.description_text));
            // An asset has no listener stats, so their field stays hidden.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

            // A stream: the song playing and the listener stats from its server
            info = host.trackInfo(screen, 1);
            // The stream's title is its name, an empty line, then the song now playing.
            assertEquals("Radio\n\nStasiun Balapan", text(info, R.id.title_text));
            // The stats page is turned into one line for each of state, listeners with the unique
            // count, peak, maximum and bitrate.
            assertEquals("On air\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                    text(info, R.id.shoutcast_text));

            // A stream whose server gives no stats: the dialog opens without them, and the stream is not asked again
            statsPage[0] = "Stream offline";
            assertEquals(View.GONE, host.trackInfo(screen, 1).findViewById(R.id.shoutcast_text).getVisibility());
            statsPage[0] = LocalServer.STATS_PAGE;
            // The stats page is valid again, yet the field stays hidden, because this stream was
            // already found to give none.
            assertEquals(View.GONE, host.trackInfo(screen, 1).findViewById(R.id.shoutcast_text).getVisibility());
            // The count is 2: the first stream dialog asked once and the "Stream offline" one
            // asked once, while the last dialog asked nothing.
            assertEquals(2, requests[0]);
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running
            // for later tests.
            server.stop();
        }
    }

    @Test
    public void goToCurrentTrackScrollsToThisListsPlayingTrack() throws Exception {
        Audio564846 screen = host.openLongList(Audio564846.class);
        host.tapTrack(screen, 2);
        assertEquals(2, host.goToCurrentTrack(screen));

        host.tapTrack(host.open(Audio564821.class).get(), 0);
        assertTrue(host.goToCurrentTrack(screen) > 2);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsOnceTheScreenTurnedWhileItLoaded() throws Exception {
        assertEquals("Didi Kempot", text(host.trackInfoAcrossATurn(Audio564846.class, 0), R.id.artist_text));
    }
}
