/*
 * Adapts pre-Compose views to edge-to-edge layouts and computes dialog sizes from the display.
 * applySystemBarsPadding installs an insets listener that sets each chosen side's padding to the
 * system-bar inset and keeps the call-time padding on the other sides. dialogSize scales the
 * display metrics by the given fractions and, on API 30 and later, subtracts the top and bottom
 * system-bar insets from the height before scaling.
 */
package com.gardevo.eva.utils

import android.app.Activity
import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.WindowInsets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Utility class to handle Edge-to-Edge logic for pre-Compose views.
 */
object InsetsUtils {

    @JvmStatic
    fun applySystemBarsPadding(view: View, top: Boolean, bottom: Boolean, left: Boolean, right: Boolean) {
        // For each side whose flag is true, the listener replaces this padding with the inset
        // rather than adding to it.
        val initialPaddingTop = view.paddingTop
        val initialPaddingBottom = view.paddingBottom
        val initialPaddingLeft = view.paddingLeft
        val initialPaddingRight = view.paddingRight

        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            v.setPadding(
                if (left) systemBarsInsets.left else initialPaddingLeft,
                if (top) systemBarsInsets.top else initialPaddingTop,
                if (right) systemBarsInsets.right else initialPaddingRight,
                if (bottom) systemBarsInsets.bottom else initialPaddingBottom
            )
            insets
        }
        // Request to apply insets immediately
        view.requestApplyInsets()
    }

    /**
     * Calculates the available size for a dialog, excluding system bars from the height on API 30+.
     */
    @JvmStatic
    @JvmOverloads
    fun dialogSize(
        activity: Activity,
        widthFraction: Double = 1.0,
        heightFraction: Double = 1.0
    ): Point {
        val displayMetrics = activity.resources.displayMetrics
        var width = (displayMetrics.widthPixels * widthFraction).toInt()
        var height = (displayMetrics.heightPixels * heightFraction).toInt()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Modern approach: WindowMetrics
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())

            // Example: heightPixels 2000, top 100, bottom 50 and fraction 0.5 give (2000 - 150) *
            // 0.5 = 925; the width keeps its unadjusted value.
            height = ((displayMetrics.heightPixels - insets.top - insets.bottom) * heightFraction).toInt()
        }

        return Point(width, height)
    }
}
