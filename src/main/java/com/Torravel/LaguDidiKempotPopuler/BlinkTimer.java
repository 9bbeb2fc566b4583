/*
 * Runs a tick on the main thread every half second until stopped: the screens blink the
 * current time with it while playback is paused.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.os.Handler;
import android.os.Looper;

public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; starting again while running does not add a second tick. */
    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
