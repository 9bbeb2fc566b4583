/*
 * Stand-in for the app's ad network, which is not rebuilt here: it loads no ad and leaves the
 * screens' ad container empty.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load an ad into the container; loads none. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen comes back; there are none. */
    public static void refresh() {
    }
}
