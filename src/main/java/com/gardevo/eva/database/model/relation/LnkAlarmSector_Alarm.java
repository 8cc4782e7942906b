/*
 * Link row from a DbAlarm to a DbAlarmSector; the alarm side and entity_id column come from
 * AbsAlarmRelation, and this class adds related_id.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkAlarmSector_Alarm extends AbsAlarmRelation<DbAlarmSector> {

    @DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
    protected DbAlarmSector sector;

    /**
     * Sets the superclass value and the persisted field together.
     */
    public void setRelatedEntity(DbAlarmSector sector) {
        super.setRelatedEntity(sector);
        this.sector = sector;
    }

    public DbAlarmSector getRelatedEntity() {
        return sector;
    }
}
