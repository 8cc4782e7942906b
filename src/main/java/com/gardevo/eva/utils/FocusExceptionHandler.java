package com.gardevo.eva.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * FocusExceptionHandler provides safe handling for focus-related operations.
 * Prevents IllegalStateException when attempting to get the next focusable component.
 * 
 */
public abstract class FocusExceptionHandler {

    private static final String TAG = "FocusExceptionHandler";
    
    /**
     * The handler is bound to the main looper, so posted work runs on the UI thread whatever
     * thread calls in.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Safely executes focus operations and handles IllegalStateException.
     * 
     * @param operation The focus operation to execute
     * @param context Context for better error logging
     */
    public static void safeFocusOperation(Runnable operation, String context) {
        // Only an IllegalStateException whose message contains "focus search returned a view" is
        // swallowed. Any other exception still reaches the caller.
        try {
            operation.run();
        } catch (IllegalStateException e) {
            if (e.getMessage() != null && e.getMessage().contains("focus search returned a view")) {
                LogWrapper.e(TAG, "Focus exception caught: " + e.getMessage() + " for " + context, e);
                LogWrapper.e(TAG, "Stack trace for focus issue:", e);
                
                // The posted task only logs. It runs later on the main thread, after the failed
                // operation has returned.
                mainHandler.post(() -> {
                    try {
                        LogWrapper.d(TAG, "Current focus state check for " + context);
                    } catch (Exception ex) {
                        LogWrapper.e(TAG, "Error during focus state check", ex);
                    }
                });
            } else {
                // This rethrow is not caught by the catch below, because sibling catch clauses do
                // not chain. So the exception is not logged twice.
                throw e;
            }
        } catch (Exception e) {
            // The rethrow compiles because Runnable.run can throw only unchecked exceptions.
            LogWrapper.e(TAG, "Unexpected exception during focus operation for " + context, e);
            throw e;
        }
    }

    /**
     * Logs the current focus state for debugging purposes.
     * 
     * @param rootView The root view to analyze
     * @param context Context for logging
     */
    public static void logFocusState(View rootView, String context) {
        // A null root view only logs a warning and returns.
        if (rootView == null) {
            LogWrapper.w(TAG, "logFocusState: rootView is null for context: " + context);
            return;
        }
        
        try {
            StringBuilder state = new StringBuilder();
            state.append("Focus state for context: ").append(context).append("\n");
            state.append("Root view: ").append(getViewInfo(rootView)).append("\n");
            
            View focusedChild = rootView.findFocus();
            if (focusedChild != null) {
                state.append("Focused child: ").append(getViewInfo(focusedChild));
            } else {
                state.append("No focused child found");
            }
            
            LogWrapper.d(TAG, state.toString());
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error logging focus state for context: " + context, e);
        }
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
            .append(", hasFocus=").append(view.hasFocus())
            .append(", focusableInTouchMode=").append(view.isFocusableInTouchMode());
            
        if (view.getParent() != null) {
            info.append(", parent=").append(view.getParent().getClass().getSimpleName());
        }
        
        info.append("]");
        return info.toString();
    }
}
