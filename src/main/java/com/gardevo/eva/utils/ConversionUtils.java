/*
 * Converts density-independent pixels to whole device pixels by the display density, rounded to
 * the nearest: 10 dp at density 2.75 gives 28.
 */
package com.gardevo.eva.utils;

import android.content.Context;

/**
 * Unit conversions for layout code.
 */
public final class ConversionUtils {

    private ConversionUtils() {
    }

    public static int convertDpToPixel(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
