package com.gardevo.eva.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.gardevo.eva.activities.AlarmAttachmentActivity;

/**
 * This abstract class provides utility methods for application-level operations.
 * It includes methods for managing the visibility of a loading popup during relogin,
 * starting navigation in a maps app, and opening URLs.
 */
public abstract class ApplicationUtils {

    /**
     * Sets whether the loading popup should be shown during relogin.
     *
     * @param context      The application context.
     * @param showLoading  A boolean indicating whether the loading popup should be shown.
     */
    public static void showLoadingPopup(Context context, boolean showLoading) {
        // Writer and reader below must use the same file name and key, or the flag set here is
        // never seen.
        SharedPreferences preferences = context.getSharedPreferences("RELOGIN_PREFS", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("RELOGIN_SHOW_LOADING", showLoading).apply();
    }

    /**
     * Checks whether the loading popup should be shown during relogin.
     *
     * @param context The application context.
     * @return A boolean indicating whether the loading popup should be shown.
     */
    public static boolean shouldShowLoadingPopup(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("RELOGIN_PREFS", Context.MODE_PRIVATE);
        // Returns false when the flag was never written.
        return preferences.getBoolean("RELOGIN_SHOW_LOADING", false);
    }
    /**
     * Starts navigation in the Google Maps app to the specified destination.
     *
     * @param fragment   The fragment from which the navigation is initiated.
     * @param destination The LatLng representing the destination location.
     */
    public static void startNavigationInMapsApp(Fragment fragment, LatLng destination) {
        try {
            // Doubles use Java's default formatting, so a destination of 48.1, 11.5 gives
            // "destination=48.1,11.5".
            Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + destination.latitude + "," + destination.longitude);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Pinned to the maps package; if it is missing, startActivity throws and the catch
            // only logs it, so nothing opens.
            mapIntent.setPackage("com.google.android.apps.maps");
            fragment.startActivity(mapIntent);

        }catch (Throwable tr){
            tr.printStackTrace();
        }
    }

    /**
     * Opens a URL in the attachment activity.
     *
     * @param activity The FragmentActivity from which the URL is opened.
     * @param url      The URL to be opened.
     */
    public static void openURL(FragmentActivity activity, String url) {
        try {
            // The URL travels under "URL_TITLE". These keys must match the ones the receiving
            // activity reads.
            activity.startActivity(new Intent(activity, AlarmAttachmentActivity.class)
                    .putExtra("URL_TITLE", url)
                    .putExtra("TITLE_NAME", "EVALARM")
            );

        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * getChildAt(0) is the first visible row, not adapter position 0. Nothing happens if the list
     * has no children yet.
     */
    public static void focusFirstMenuItem(Activity activity, ListView menuList) {
        activity.runOnUiThread(() -> {
            View firstItem = menuList.getChildAt(0);
            if (firstItem == null) return;

            // Focus is moved 300 ms later on the row's own queue, not immediately.
            firstItem.postDelayed(() -> {
                firstItem.performAccessibilityAction(
                        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                firstItem.sendAccessibilityEvent(
                        AccessibilityEvent.TYPE_VIEW_SELECTED);
            }, 300);
        });
    }

    /**
     * true exposes each view; false hides it and all its descendants from accessibility services.
     * A null entry throws.
     */
    public static void setVisibilityForAccessibility(boolean set,View... views) {
        for (View mView:views){
            mView.setImportantForAccessibility(set ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }
}
