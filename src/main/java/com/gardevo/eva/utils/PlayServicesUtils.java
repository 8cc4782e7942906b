/*
 * Checks whether Google Play services are usable, logs which problem was found, and asks
 * GoogleApiAvailability to resolve any result other than SUCCESS. For an outdated version it also
 * shows the library's error dialog before that request. The class keeps no state beyond the log
 * tag.
 */
package com.gardevo.eva.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public abstract class PlayServicesUtils {
    public static String TAG = "PlayServicesUtils";

    /**
     * Checks Google Play services availability and asks the system to make them available if needed
     */
    public static void checkGooglePlayServices(@NonNull Activity activity) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        switch (result) {
            case ConnectionResult.SERVICE_MISSING:
                LogWrapper.d(TAG, "Google Play Service - missing");
                break;
            case ConnectionResult.SERVICE_DISABLED:
                LogWrapper.d(TAG, "Google Play Service - disabled");
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                LogWrapper.d(TAG, "Google Play Service - update required");
                try {
                    // Request code 0 is passed; the dialog is cancelable and any failure while
                    // building or showing it is only logged, so the check still reaches the
                    // availability request below.
                    final Dialog errorDialog = googleAPI.getErrorDialog(activity, result, 0);
                    errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
                    errorDialog.setCancelable(true);
                    errorDialog.show();
                } catch (Throwable t) {
                    LogWrapper.e("GooglePlayUtils", "showDialog", t);
                }
                break;
            case ConnectionResult.SERVICE_INVALID:
                LogWrapper.d(TAG, "Google Play Service - invalid");
                break;
        }
        // Runs for every non-SUCCESS code, including codes the switch does not log, so the
        // update-required case gets both the dialog and this request.
        if (result != ConnectionResult.SUCCESS)
            googleAPI.makeGooglePlayServicesAvailable(activity);
    }
}
