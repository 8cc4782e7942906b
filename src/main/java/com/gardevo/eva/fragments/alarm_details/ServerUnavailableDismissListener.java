/*
 * OK handler for the server-unavailable dialog, which closes the fragment's stored alert dialog
 * and clears the reference.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.content.DialogInterface;

public class ServerUnavailableDismissListener implements DialogInterface.OnClickListener {
    public final ServerUnavailableDialogTask owner;

    public ServerUnavailableDismissListener(ServerUnavailableDialogTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This closes whichever dialog mAlertDialog holds when the click happens, and the field is
        // cleared even when it was already empty.
        if (owner.tabFragment.mAlertDialog != null)
            owner.tabFragment.mAlertDialog.dismiss();
        owner.tabFragment.mAlertDialog = null;
    }
}
