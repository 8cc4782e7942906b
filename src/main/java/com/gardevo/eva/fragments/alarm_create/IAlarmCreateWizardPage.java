/*
 * Contract each wizard page fulfils: page-kind flags, an id and title, copying its data to and
 * from the shared AlarmCreateBuilder, and gating backward or forward moves.
 */
package com.gardevo.eva.fragments.alarm_create;

import com.gardevo.eva.dto.AlarmCreateDTO;

public interface IAlarmCreateWizardPage {

    boolean isAlarmTypeView();
    boolean isInfoMessageView();
    boolean isSpecifyLocationView();

    long getPageId();

    /** Get title of the page. */
    String getPageTitle();

    void commitPageDataToBuilder(String crc, AlarmCreateBuilder builder);

    void loadPageDataFromBuilder(String crc, AlarmCreateDTO dto, AlarmCreateBuilder builder);

    boolean canMoveBackward();

    boolean canMoveForward();
}
