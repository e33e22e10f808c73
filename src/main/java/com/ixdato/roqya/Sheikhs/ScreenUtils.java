/*
 * Static helpers that read the context's resource configuration and display metrics to size
 * layouts by the screen.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils {

    /**
     * The private constructor keeps this holder of static helpers from being instantiated.
     */
    private ScreenUtils() {
    }

    /** Whether the screen is wide enough (600dp or more on its short side) for adaptive columns. */
    public static boolean hasAdaptiveColumns(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    /** The screen's width in pixels as held upright, that is its shorter side. */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum makes the result the same in either orientation: a 1080x2340 display
        // gives 1080 both ways.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
