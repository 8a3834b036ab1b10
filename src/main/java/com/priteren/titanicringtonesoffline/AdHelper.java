/*
 * Hides the given ad container and does nothing else; refresh has no effect at all.
 */
package com.priteren.titanicringtonesoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad is loaded or shown, and the ad layout is hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        // A null layout is skipped, so a screen without an ad container may pass null.
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
