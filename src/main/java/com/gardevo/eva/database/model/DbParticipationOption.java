/*
 * Persists a named participation option tied to an alarm type id, and gives options a sort order;
 * it declares no linking relation class.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class DbParticipationOption extends EvaDbEntity implements Serializable, Comparable<DbParticipationOption> {

    public static final String CN_NAME = "name";
    public static final String CN_ALARM_TYPE_ID = "alarm_type_id";

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @DatabaseField(columnName = CN_ALARM_TYPE_ID)
    public String alarmTypeId;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> other) {
        return null;
    }

    @Override
    public int compareTo(DbParticipationOption another) {
        int result = this.sortKey - another.sortKey;
        if (result == 0) {
            result = this.name.compareTo(another.name);
        }
        return result;
    }
}
