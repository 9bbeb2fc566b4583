/*
 * Checks that an AspectRatioImageView whose adjust attribute is heightToWidth takes its height
 * from its width and its image's aspect ratio.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void heightFollowsTheImagesAspectRatio() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "heightToWidth").build());
        GradientDrawable image = new GradientDrawable();
        // A GradientDrawable with a set size has an intrinsic size of 200x100, a 2:1 ratio,
        // without any bitmap.
        image.setSize(200, 100);
        view.setImageDrawable(image);
        // An exact width of 400 with a 2:1 image gives a height of 400 * 100 / 200 = 200, which is
        // under the AT_MOST limit of 1000.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
