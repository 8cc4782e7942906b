/*
 * OK handler for the closed-alarm dialog, which closes the fragment's stored alert dialog and
 * clears the reference.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.content.DialogInterface;

public class ClosedAlarmDismissListener implements DialogInterface.OnClickListener {
    public final ClosedAlarmDialogTask owner;

    public ClosedAlarmDismissListener(ClosedAlarmDialogTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This closes whatever dialog mAlertDialog holds at the moment of the click, which may be
        // a newer one.
        if (owner.tabFragment.mAlertDialog != null)
            owner.tabFragment.mAlertDialog.dismiss();
        owner.tabFragment.mAlertDialog = null;
    }
}
