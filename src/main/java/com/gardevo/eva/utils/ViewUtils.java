package com.gardevo.eva.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Defensive view helpers that guard against null views and exceptions when manipulating
 * UI elements.
 *
 * <p>These helpers centralize null checks and exception handling and log problems in a
 * consistent way.
 */
public abstract class ViewUtils {

    private static final String TAG = "ViewUtils";

    /**
     * Safely set an image drawable on the given ImageView. If the imageView is null or
     * an exception occurs, a warning/error is logged and false is returned.
     *
     * @param imageView the view to set the drawable on (may be null)
     * @param drawable  the drawable to set (may be null)
     * @return true if call was attempted and no exception was thrown, false otherwise
     */
    public static boolean safeSetImageDrawable(ImageView imageView, Drawable drawable) {
        // A null view is logged as a warning rather than an error, which keeps a missing view
        // apart from a failed call.
        if (imageView == null) {
            LogWrapper.w(TAG, "safeSetImageDrawable: imageView is null");
            return false;
        }

        try {
            // A null drawable is passed through and clears the image.
            imageView.setImageDrawable(drawable);
            return true;
        } catch (Exception e) {
            LogWrapper.e(TAG, "safeSetImageDrawable: exception while setting drawable", e);
            return false;
        }
    }

    /**
     * Safely set visibility on a view. If the view is null or an exception occurs, a
     * warning/error is logged and false is returned.
     *
     * @param view       target view
     * @param visibility visibility constant (View.VISIBLE/INVISIBLE/GONE)
     * @return true if call was attempted and no exception was thrown, false otherwise
     */
    public static boolean safeSetVisibility(View view, int visibility) {
        if (view == null) {
            LogWrapper.w(TAG, "safeSetVisibility: view is null");
            return false;
        }

        try {
            // The visibility value is not checked here; it goes straight to the view.
            view.setVisibility(visibility);
            return true;
        } catch (Exception e) {
            LogWrapper.e(TAG, "safeSetVisibility: exception while setting visibility", e);
            return false;
        }
    }

}
