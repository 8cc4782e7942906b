/*
 * Runnable that shows the closed-alarm success dialog. It stores that dialog in the fragment's
 * mAlertDialog so that ClosedAlarmDismissListener can close it and clear the reference later.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.AlertDialog;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.utils.LogWrapper;

public class ClosedAlarmDialogTask implements Runnable {
    public final AlarmDetailsTabFragment tabFragment;
    public final boolean isClose;

    public ClosedAlarmDialogTask(AlarmDetailsTabFragment tabFragment, boolean isClose) {
        this.tabFragment = tabFragment;
        this.isClose = isClose;
    }

    @Override
    public void run() {
        // Any failure while building or showing the dialog is logged, and no dialog is stored.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(tabFragment.getContext());
            tabFragment.mAlertDialog = builder.setMessage(R.string.check_closed_alarm_success)
                    .setPositiveButton(R.string.ok, new ClosedAlarmDismissListener(this))
                    .show();
        } catch (Throwable ex) {
            LogWrapper.e(AlarmDetailsTabFragment.TAG, "showDialog", ex);
        }
    }
}
