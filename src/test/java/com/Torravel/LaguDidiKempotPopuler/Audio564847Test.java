/*
 * Robolectric tests for the Audio564847 screen. They check that tapping a row plays it and shows
 * the pause button, and that go-to-current-track follows only a track started from this list. A
 * rotation test checks that track info still shows when the screen turns while it loads. The blink
 * test steps main-looper time in 500 ms steps to show that the elapsed time stays visible while
 * playing and alternates while paused.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static com.Torravel.LaguDidiKempotPopuler.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio564847Test {
    private final ScreenHost host = new ScreenHost();

    @After
    public void closeScreens() {
        host.close();
    }

    @Test
    public void opensAndPlaysATrack() {
        Audio564847 screen = host.open(Audio564847.class).get();
        host.tapTrack(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Track 2", host.audioService.getCurrentItem().title);
        assertEquals("Track 2", text(screen, R.id.track_title));
        // While playing, the pause button is the one shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void goToCurrentTrackScrollsToThisListsPlayingTrack() throws Exception {
        Audio564847 screen = host.openLongList(Audio564847.class);
        host.tapTrack(screen, 2);
        assertEquals(2, host.goToCurrentTrack(screen));

        // Row 0 of Audio564821 becomes current, so this list no longer owns the playing track.
        host.tapTrack(host.open(Audio564821.class).get(), 0);
        assertTrue(host.goToCurrentTrack(screen) > 2);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    // 847's own branch: its paused-time blink, which the first commit had inverted
    @Test
    public void blinksTheElapsedTimeOnlyWhilePaused() {
        Audio564847 screen = host.open(Audio564847.class).get();
        host.tapTrack(screen, 0);
        View time = screen.findViewById(R.id.time_current);
        // After half a second of looper time the elapsed time is still shown, so playback alone
        // starts no blink.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.pause).performClick();
        // pump lets the pause reach the audio service before its state is read.
        host.pump();
        assertTrue(host.audioService.isPaused());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Paused, each 500 ms step flips the visibility: hidden after the first step and shown
        // again after the second.
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.pump();
        assertTrue(host.audioService.isPlaying());
        // Resuming shows the time at once, whichever phase the blink was in, and later steps leave
        // it shown.
        assertEquals(View.VISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsOnceTheScreenTurnedWhileItLoaded() throws Exception {
        assertEquals("Didi Kempot", text(host.trackInfoAcrossATurn(Audio564847.class, 0), R.id.artist_text));
    }
}
