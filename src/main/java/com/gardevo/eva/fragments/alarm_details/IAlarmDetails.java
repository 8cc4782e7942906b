package com.gardevo.eva.fragments.alarm_details;

/**
 * A tab of the alarm details screen. The host refreshes the visible tab through
 * updateAlarmDetails and tells the tabs apart by getClassName.
 */
public interface IAlarmDetails {
    void updateAlarmDetails();

    String getClassName();
}
