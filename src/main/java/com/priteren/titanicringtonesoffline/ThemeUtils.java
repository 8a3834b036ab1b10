/*
 * Static helpers over a context's theme: every colour lookup goes through color, which reads one
 * attribute with obtainStyledAttributes and always recycles the array, while resolveResourceId
 * follows attribute references down to a resource id.
 */
package com.priteren.titanicringtonesoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute holds. */
    public static int getAttrColor(Context context, int attr) {
        // Falls back to 0, which as a colour is fully transparent black.
        return color(context, attr, 0);
    }

    /** The resource a theme attribute refers to, or 0 when it has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; an attribute that
        // holds a literal colour or size resolves but leaves resourceId at 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int styleId) {
        // The wrapper lays the style over the given context's theme without changing the context
        // itself.
        return new ContextThemeWrapper(context, styleId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context context) {
        return color(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryColor(Context context, int fallback) {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
