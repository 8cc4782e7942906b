/*
 * Parent hooks for alarm-list select mode and refreshing right drawables.
 */
package com.gardevo.eva.interfaces;

public interface IAlarmListParent {
    void setSelectMode(boolean mSelectMode);

    boolean getSelectMode();

    void updateRightDrawables();

}
