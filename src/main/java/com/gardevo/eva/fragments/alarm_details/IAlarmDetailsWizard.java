package com.gardevo.eva.fragments.alarm_details;

import android.content.Context;
import android.net.Uri;

import com.gardevo.eva.controllers.MapsController;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbRBAC;

/**
 * Host of the alarm details tabs. It owns the alarm, its permissions, the action bar buttons and
 * the tab bar, which the tabs read and switch through this interface.
 */
public interface IAlarmDetailsWizard {
    DbAlarm getDbAlarm();

    DbRBAC getAlarmPermission();

    void relaunchActivity();

    boolean isTabActive(String tabTag);

    boolean isAttachmentUploading();

    void startAttachmentUpload();

    void addCustomAlarmAttachment(String alarmId, Uri fileUri, String fileName, boolean sendExternal);

    MapsController.DownloadResult startDownload(Context context, MapsController.DownloadType downloadType, String alarmId);

    void setWastBinVisibility(int visibility);

    void setStopButtonVisibility(int visibility);

    void setAbortButtonVisibility(int visibility);

    void setSoundButtonVisibility(int visibility);

    void setSoundButtonIcon(int resourceId);

    void showActionBar();

    void hideActionBar();

    void showTabBar();

    void hideTabBar();

    int getBottomAnchorYPosition();

    /** The index of the page the pager shows. */
    int getCurrentFragment();
}
