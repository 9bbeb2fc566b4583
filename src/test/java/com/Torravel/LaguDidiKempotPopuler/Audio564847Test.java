package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Audio564847Test {
    private final ScreenHost host = new ScreenHost();

    @Test
    public void opensFromTheLauncherAndPlaysATrack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int row = Arrays.asList(main.getResources().getStringArray(R.array.main_screen_classes)).indexOf(Audio564847.class.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        assertEquals(Audio564847.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Audio564847 screen = host.open(Audio564847.class).get();
        host.tapTrack(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Track 2", host.audioService.getCurrentItem().title);
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    // 847's own branch: its paused-time blink, which the first commit had inverted
    @Test
    public void blinksTheElapsedTimeOnlyWhilePaused() {
        Audio564847 screen = host.open(Audio564847.class).get();
        host.tapTrack(screen, 0);
        View time = screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.pump();
        assertTrue(host.audioService.isPaused());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.pump();
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
