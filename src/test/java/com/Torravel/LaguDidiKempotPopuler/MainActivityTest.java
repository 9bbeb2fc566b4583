/*
 * Checks that MainActivity's list has one row for each entry of main_screen_classes and that
 * clicking a row starts the activity named at the same index.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEachScreenAndOpensTheChosenOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is taken as the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = main.getResources().getStringArray(R.array.main_screen_classes);
        assertEquals(classes.length, list.getCount());
        for (int i = 0; i < classes.length; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            // getNextStartedActivity consumes the recorded intent, so each pass reads only the one
            // its own click produced.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }
}
