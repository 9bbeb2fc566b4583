/*
 * Robolectric tests for the Audio564844 screen. Tapping a row is checked to put the service in the
 * Playing state with that row's bundled file and to show its title and length. Track info is
 * checked to show the asset's metadata tags together with its file name, and go-to-current-track
 * is checked to follow only a track started from this list. A final test reads track info after a
 * rotation during loading.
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
public class Audio564844Test {
    private final ScreenHost host = new ScreenHost();

    @After
    public void closeScreens() {
        host.close();
    }

    @Test
    public void opensAndPlaysATrack() {
        Audio564844 screen = host.open(Audio564844.class).get();
        host.tapTrack(screen, 1);

        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        // The item's url is the bare bundled file name, with no path or scheme in front.
        assertEquals("Audio564844_2.wav", host.audioService.getCurrentItem().url);
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
    }

    // 844's own closures fill the dialog: the asset's tags, and the track's file where 821 shows its description
    @Test
    public void trackInfoShowsTheAssetsTagsAndItsFile() throws Exception {
        // Every file descriptor is mapped to the one key "asset", so whichever bundled file the
        // retriever opens gets the tags registered on the next lines.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Didi Kempot");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio564844 screen = host.open(Audio564844.class).get();

        // trackInfo opens row 0's dialog and hands back its view, so the fields below are read
        // from that dialog.
        View info = host.trackInfo(screen, 0);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Didi Kempot", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("Audio564844_1.wav", text(info, R.id.description_text));
    }

    @Test
    public void goToCurrentTrackScrollsToThisListsPlayingTrack() throws Exception {
        // A long list is used so that scrolling to the current row can be told apart from staying
        // put.
        Audio564844 screen = host.openLongList(Audio564844.class);
        host.tapTrack(screen, 2);
        assertEquals(2, host.goToCurrentTrack(screen));

        // Playing row 0 of another screen takes the current track away from this list, so the
        // scroll goes beyond row 2 and a toast says nothing is playing.
        host.tapTrack(host.open(Audio564821.class).get(), 0);
        assertTrue(host.goToCurrentTrack(screen) > 2);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsOnceTheScreenTurnedWhileItLoaded() throws Exception {
        assertEquals("Didi Kempot", text(host.trackInfoAcrossATurn(Audio564844.class, 0), R.id.artist_text));
    }
}
