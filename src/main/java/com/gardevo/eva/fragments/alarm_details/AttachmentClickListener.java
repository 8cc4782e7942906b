/*
 * Handles taps on an attachment row and on the user who uploaded it, for the alarm details tab
 * fragment. It reads all of its state from that fragment. PDFs and images open in the attachment
 * activity, and other files are downloaded from a URL built from the TAS endpoint. A tap on the
 * uploader looks up a local contact and falls back to the user JSON stored on the attachment, then
 * shows the contact dialog.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.view.View;

import com.gardevo.eva.activities.MyAttachmentActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAttachment;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.interfaces.OnAttachmentDetailClickListener;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.utils.LogWrapper;

public class AttachmentClickListener implements OnAttachmentDetailClickListener {
    public final AlarmDetailsTabFragment tabFragment;

    public AttachmentClickListener(AlarmDetailsTabFragment tabFragment) {
        this.tabFragment = tabFragment;
    }

    @Override
    public void onDetailClick(DbAttachment file) {
        Activity da = tabFragment.getActivity();
        // Nothing happens unless the fragment is added and its activity exists and is not
        // finishing.
        if ((da != null) && !da.isFinishing() && (tabFragment.isAdded())) {

            //show progress bar
            try {
                // The progress cell is shown on the UI thread, and any failure is logged without
                // stopping the open step below.
                tabFragment.getActivity().runOnUiThread(() -> {
                    try {
                        tabFragment.cellProgress.setVisibility(View.VISIBLE);
                    } catch (Throwable ex) {
                        LogWrapper.e(AlarmDetailsTabFragment.TAG, "showAttachment", ex);
                    }
                });
            } catch (Throwable ex) {
                LogWrapper.e(AlarmDetailsTabFragment.TAG, "showAttachment", ex);
            }


            // Example: "scan.pdf" with type "application/octet-stream" opens in the app, as does
            // "photo.jpg" with "image/jpeg"; "notes.txt" with "text/plain" goes to the download
            // dialog.
            if (file.filename.endsWith(".pdf") || (file.mimetype.contains("image") || file.mimetype.contains("pdf"))) {
                MyAttachmentActivity_.intent(tabFragment.getActivity())
                        .extra("alarmId", tabFragment.alarm.id)
                        .extra("attachmentId", file.id)
                        .extra("hasUpdatePermission", tabFragment.mAlarmPermission.update)
                        .start();
            }
            else {
                tabFragment.downloadAndOpenDialog(tabFragment.getContext(), getURL(file), file.filename);
            }
        }
    }

    /**
     * Example: endpoint E, external alarm 7 and file 3 give E/files/alarms/external/7/file/3; a
     * non-external alarm drops "external/".
     */
    public final String getURL(DbAttachment file) {
        String endpoint = EVApplication.mInstance.getConnection().getTasEndpoint() + "/files/alarms/";
        DbAlarm alarm = tabFragment.alarm;
        String url = endpoint + (alarm.isExternal ? "external/" : "");
        return url + tabFragment.alarm.id + "/file/" + file.id;
    }

    @Override
    public void onUserClick(DbAttachment file) {
        //get user info
        try {
            // Contact ids carry a "U" prefix, so userId 42 is looked up as "U42".
            DbContact user = tabFragment.mHelper.getDao(DbContact.class).queryBuilder().where()
                    .eq("id", "U" + file.userId).queryForFirst();
            if (user != null) {
                // The location and company from the attachment are set only on this in-memory
                // contact and are not saved here.
                user.locationName = file.userLocationName;
                user.companyName = file.userCompanyName;
            }
            else user = ModelConverter.convertInitiatorInfoToContact(file.userJSON);

            // Passes the contact to the DbContact overload; any error, including SQL, is logged
            // and no dialog appears.
            onUserClick(user);
        } catch (Throwable ex) {
            LogWrapper.e(AlarmDetailsTabFragment.TAG, "sql", ex);
        }
    }

    @Override
    public void onUserClick(DbContact user) {
        if (user != null) {
            try {
                // Each tap builds a new dialog, stores it in the fragment's detailsDialog and
                // shows it with the tag "contact_details".
                tabFragment.detailsDialog = ContactDetailsDialogFragment_.builder().build();
                tabFragment.detailsDialog.setContact(user);
                tabFragment.detailsDialog.show(tabFragment.getParentFragmentManager(), "contact_details");
            } catch (Throwable ex) {
                LogWrapper.e(AlarmDetailsTabFragment.TAG, "showDialog", ex);
            }
        }
    }
}
