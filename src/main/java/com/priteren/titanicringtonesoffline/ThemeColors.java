/*
 * Static helpers that read the application's label resource id and resolve a string id; labelRes
 * is 0 when the label is not a resource.
 */
package com.priteren.titanicringtonesoffline;

import android.content.Context;

/** The label shared text falls back on: the app's name. */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The string resource of the app's label. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String resolveString(Context context, int stringId) {
        return context.getString(stringId);
    }
}
