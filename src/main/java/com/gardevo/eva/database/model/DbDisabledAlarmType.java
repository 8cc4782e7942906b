/*
 * Keeps one row per alarm type id, held in the "disabled_alarm_types" column, and declares no
 * many-to-many links.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbDisabledAlarmType extends EvaDbEntity {

    public static final String CN_ALARM_TYPE_ID = "disabled_alarm_types";

    @DatabaseField(columnName = CN_ALARM_TYPE_ID)
    public String alarmTypeId;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> otherClass) {
        return null;
    }

}
