package com.gardevo.eva.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * FocusUtils provides safe methods for focus-related operations with proper error handling.
 * 
 */
public abstract class FocusUtils {

    private static final String TAG = "FocusUtils";
    
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Safely requests focus on a view with comprehensive error handling.
     * 
     * @param view The view to request focus on
     * @return true if focus request was initiated (async), false if immediately failed
     */
    public static boolean safeRequestFocus(View view) {
        // These checks reject the view right away, before anything is posted.
        if (view == null) {
            LogWrapper.w(TAG, "safeRequestFocus: view is null");
            return false;
        }
        
        // Check basic prerequisites before attempting focus
        if (!view.isEnabled()) {
            LogWrapper.w(TAG, "safeRequestFocus: view is not enabled - " + getViewInfo(view));
            return false;
        }
        
        if (view.getVisibility() != View.VISIBLE) {
            LogWrapper.w(TAG, "safeRequestFocus: view is not visible - " + getViewInfo(view));
            return false;
        }
        
        if (!view.isFocusable()) {
            LogWrapper.w(TAG, "safeRequestFocus: view is not focusable - " + getViewInfo(view));
            return false;
        }

        // Post focus request to main thread
        mainHandler.post(() -> {
            try {
                if (canReceiveFocus(view)) {
                    // The result of requestFocus is discarded. A true return from this method only
                    // means the request was posted, not that focus was gained.
                    FocusExceptionHandler.safeFocusOperation(
                        view::requestFocus,
                        getViewInfo(view)
                    );
                }
            } catch (Exception e) {
                LogWrapper.e(TAG, "safeRequestFocus: exception while requesting focus on " + getViewInfo(view), e);
            }
        });
        
        return true;
    }

    /**
     * Safely clears focus from a view with error handling.
     * 
     * @param view The view to clear focus from
     */
    public static void safeClearFocus(View view) {
        if (view == null) {
            LogWrapper.w(TAG, "safeClearFocus: view is null");
            return;
        }
        
        try {
            // Unlike safeRequestFocus, this runs right away on the calling thread.
            view.clearFocus();
            LogWrapper.d(TAG, "safeClearFocus: successfully cleared focus from " + getViewInfo(view));
        } catch (Exception e) {
            LogWrapper.e(TAG, "safeClearFocus: exception while clearing focus from " + getViewInfo(view), e);
        }
    }

    /**
     * Checks if a view can potentially receive focus.
     * 
     * @param view The view to check
     * @return true if the view can receive focus, false otherwise
     */
    public static boolean canReceiveFocus(View view) {
        if (view == null) {
            LogWrapper.w(TAG, "canReceiveFocus: view is null");
            return false;
        }
        
        // These are the same three conditions that safeRequestFocus checks before posting.
        boolean canFocus = view.isEnabled() && 
                          view.getVisibility() == View.VISIBLE && 
                          view.isFocusable();
                          
        if (!canFocus) {
            LogWrapper.w(TAG, "canReceiveFocus: view cannot receive focus - " + getViewInfo(view));
        }
        
        return canFocus;
    }

    /**
     * Gets detailed information about a view for debugging.
     * 
     * @param view The view to analyze
     * @return String representation of the view state
     */
    public static String getViewInfo(View view) {
        if (view == null) {
            return "null";
        }
        
        StringBuilder info = new StringBuilder();
        info.append("View[")
            .append("id=").append(view.getId())
            .append(", class=").append(view.getClass().getSimpleName())
            .append(", enabled=").append(view.isEnabled())
            .append(", visible=").append(view.getVisibility() == View.VISIBLE)
            .append(", focusable=").append(view.isFocusable())
            .append(", focusableInTouchMode=").append(view.isFocusableInTouchMode())
            .append(", hasFocus=").append(view.hasFocus());
            
        if (view.getParent() != null) {
            info.append(", parent=").append(view.getParent().getClass().getSimpleName());
        }
        
        info.append("]");
        return info.toString();
    }
}
