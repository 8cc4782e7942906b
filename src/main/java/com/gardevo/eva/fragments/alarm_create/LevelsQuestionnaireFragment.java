/*
 * Wizard page listing the alarm levels of the chosen alarm type as checkable rows.
 * loadPageDataFromBuilder picks the levels from the DTO map by the builder's alarm type, keeps the
 * adapter while the type is unchanged and re-checks saved answers; commitPageDataToBuilder
 * replaces the builder's answers with the checked rows. Navigation in either direction is never
 * blocked.
 */
package com.gardevo.eva.fragments.alarm_create;

import android.app.Activity;
import android.widget.ListView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.LevelsQuestionnaireListAdapter;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.dto.AlarmCreateDTO;

import java.util.ArrayList;
import java.util.List;

public class LevelsQuestionnaireFragment extends AbsAlarmCreateWizardPageBaseFragment implements IAlarmCreateWizardPage {

    public ListView list;

    public LevelsQuestionnaireListAdapter adapter;
    public DbAlarmType alarmType;
    public AlarmCreateDTO alarmCreateDTO;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public boolean isAlarmTypeView() {
        return false;
    }

    @Override
    public boolean isInfoMessageView() {
        return false;
    }

    @Override
    public boolean isSpecifyLocationView() {
        return false;
    }

    @Override
    public long getPageId() {
        return 1;
    }


    // *********************************************************************************************
    // Implementation of the IAlarmCreateWizardPage interface
    // *********************************************************************************************

    @Override
    public void commitPageDataToBuilder(String crc, AlarmCreateBuilder builder) {
        super.commitPageDataToBuilder(crc, builder);

        if (adapter != null) {
            builder.clearAlarmLevelsAnswers();
            // Answers are cleared first so earlier visits or another alarm type leave nothing
            // behind; with no adapter the builder's answers stay as they were.
            for (DbAlarmLevel alarmLevel : (List<DbAlarmLevel>) adapter.getCheckedItems()) {
                builder.addAlarmLevelAnswer(alarmLevel);
            }
        }
    }

    @Override
    public void loadPageDataFromBuilder(String crc, AlarmCreateDTO dto, AlarmCreateBuilder builder) {
        super.loadPageDataFromBuilder(crc, dto, builder);

        this.alarmCreateDTO = dto;
        DbAlarmType newAlarmType = builder.getAlarmType();

        // Without a DTO the list keeps whatever adapter it already has.
        if (this.alarmCreateDTO != null) {

            // Prepare list of alarm levels
            List<DbAlarmLevel> alarmLevels = (List<DbAlarmLevel>) alarmCreateDTO.alarmLevelByTypeMap.get(newAlarmType);
            if (alarmLevels != null) {
                // Recreate the adapter only when the alarm type changed
                if (adapter == null || !newAlarmType.equals(this.alarmType)) {
                    adapter = new LevelsQuestionnaireListAdapter(this, alarmLevels, new ArrayList<>());
                }
            } else {
                // A type with no level list gets no adapter, so the list shows nothing and commit
                // leaves answers alone.
                adapter = null;
            }

            list.setAdapter(adapter);
        }

        if (adapter != null) {
            // Saved answers are re-checked on every load, including with a reused adapter.
            adapter.checkItems(builder.getAlarmLevelAnswers());
            adapter.notifyDataSetChanged();
        }

        // Stored after the comparison above so the next load can detect a type change.
        alarmType = newAlarmType;
    }

    @Override
    public boolean canMoveBackward() {
        return true;
    }

    @Override
    public boolean canMoveForward() {
        return true;
    }

    @Override
    public String getPageTitle() {
        // Needs a prior loadPageDataFromBuilder to set alarmType; the alarm category picks the
        // level title, any other category the info-level title.
        return getString(alarmType.category == DbAlarmType.Category.ALARM ? R.string.alarm_level : R.string.alarm_level_info);
    }

}
