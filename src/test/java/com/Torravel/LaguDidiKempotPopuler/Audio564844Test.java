package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio564844Test {
    private final ScreenHost host = new ScreenHost();
    private ActivityController<Audio564844> controller;

    // LocalBroadcastManager outlives the test: the screen's receivers must go with it
    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherAndPlaysATrack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int entry = Arrays.asList(main.getResources().getStringArray(R.array.main_screen_classes))
                .indexOf(Audio564844.class.getName());
        list.performItemClick(list.getChildAt(entry), entry, entry);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Audio564844.class.getName(), started.getComponent().getClassName());

        controller = host.open(Audio564844.class);
        Audio564844 screen = controller.get();
        host.tapTrack(screen, 1);

        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Audio564844_2.wav", host.audioService.getCurrentItem().url);
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
    }

    // 844's own closures fill the dialog: the asset's tags, and the track's file where 821 shows its description
    @Test
    public void trackInfoShowsTheAssetsTagsAndItsFile() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Didi Kempot");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        controller = host.open(Audio564844.class);
        Audio564844 screen = controller.get();

        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        for (int wait = 0; wait < 200 && !screen.showingTrackInfo; wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Didi Kempot", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("Audio564844_1.wav", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
