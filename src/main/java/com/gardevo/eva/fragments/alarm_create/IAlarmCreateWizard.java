/*
 * Contract a wizard host offers its pages: the shared AlarmCreateBuilder, forward navigation,
 * showing or hiding the navigation bar and sector tree, quick-alarm creation, and Y positions of
 * bottom anchor views that pages compare against the screen height.
 */
package com.gardevo.eva.fragments.alarm_create;

import com.gardevo.eva.database.model.DbAlarmType;

import java.io.File;
import java.util.Map;

public interface IAlarmCreateWizard {
    AlarmCreateBuilder getAlarmCreateBuilder();

    /** Move to next page in the wizard. */
    void moveForward();

    void reportNavigationMessage(String message);

    boolean isAnnouncements();

    boolean isRFIDClient();

    void setSpecifyLocationCounter(int counter);

    boolean isQuickAlarm();

    void doCreateQuickAlarm(DbAlarmType which, String message, File attachmentFile, Map customFields);

    void showNavigation();

    void hideNavigation();

    void hideSectorsTreeView();

    void showSectorsTreeView();

    int getBottomAnchorInfoMessageViewYPosition();

    int getBottomAnchorSpecifyLocationViewYPosition();

    void setVisibilityOfRightButton(int visibility);
}
