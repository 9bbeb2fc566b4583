/*
 * The app's name for share texts.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.content.Context;

public final class AppNameProvider {

    private AppNameProvider() {
    }

    /** The string resource id of the app's label (0 when the label is not a resource). */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name under the id getDefaultId gave, or the app's label when the id is not set. */
    public static String getName(Context context, int id) {
        if (id > 0)
            return context.getString(id);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
