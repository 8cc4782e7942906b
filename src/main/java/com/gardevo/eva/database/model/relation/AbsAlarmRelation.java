/*
 * Base for link rows whose main side is a DbAlarm, kept in the indexed entity_id column;
 * subclasses add a related_id column, and both join the uniqueCombo constraint.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.DbAlarm;
import com.j256.ormlite.field.DatabaseField;

public abstract class AbsAlarmRelation<T extends EvaDbEntity> extends
        EvaDbRelation<DbAlarm, T> {

    @DatabaseField(columnName = "entity_id", uniqueCombo = true, foreign = true, index = true)
    protected DbAlarm alarm;

    /**
     * Passes the alarm to the superclass and also stores it in the annotated field, which is what
     * the ORM persists and getMainEntity reads.
     */
    public void setMainEntity(DbAlarm alarm) {
        super.setMainEntity(alarm);
        this.alarm = alarm;
    }

    public DbAlarm getMainEntity() {
        return alarm;
    }
}
