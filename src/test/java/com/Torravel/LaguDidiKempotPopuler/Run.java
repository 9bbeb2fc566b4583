/*
 * Starts the app in its host, Robolectric, and does only the host's part (ScreenHost): starts MainActivity,
 * opens each screen it lists, plays the screen's first track and writes a picture of each under target/screens/,
 * on a phone-sized screen.
 * Run: mvn -B test -Dtest=Run
 */
package com.Torravel.LaguDidiKempotPopuler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make draw produce real pixels, and the qualifiers give a phone-sized 411 by 891
 * dp window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Run {

    @Test
    public void run() throws Exception {
        // Created first, so media info and the service binding are in place before any screen
        // opens.
        ScreenHost host = new ScreenHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shot(main, "main");
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            // Robolectric records the started activity instead of launching it, so the host opens
            // it itself.
            Intent intent = shadowOf(main).getNextStartedActivity();
            ActivityController<? extends Activity> screen =
                    host.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
            host.tapTrack(screen.get(), 0);
            // getShortClassName starts with a dot for a class in the app's package; substring(1)
            // drops that dot.
            shot(screen.get(), intent.getComponent().getShortClassName().substring(1));
            // Each screen is closed before the next opens, so none of them keeps running into the
            // next.
            host.close();
        }
    }

    static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the size the decor view was laid out at.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        new File("target/screens").mkdirs();
        try (OutputStream o = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
