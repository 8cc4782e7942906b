/*
 * Runnable that shows the server-unavailable message with an OK button. It stores the dialog in
 * the fragment's mAlertDialog so that ServerUnavailableDismissListener can close it.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.AlertDialog;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.utils.LogWrapper;

public class ServerUnavailableDialogTask implements Runnable {
    public final AlarmDetailsTabFragment tabFragment;

    public ServerUnavailableDialogTask(AlarmDetailsTabFragment tabFragment) {
        this.tabFragment = tabFragment;
    }

    @Override
    public void run() {
        // If the dialog cannot be built or shown, the error is logged and nothing is stored.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(tabFragment.getContext());
            tabFragment.mAlertDialog = builder.setMessage(R.string.error_server_unavailable)
                    .setPositiveButton(R.string.ok, new ServerUnavailableDismissListener(this))
                    .show();
        } catch (Throwable ex) {
            LogWrapper.e(AlarmDetailsTabFragment.TAG, "showDialog", ex);
        }
    }
}
