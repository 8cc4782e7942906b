/*
 * Link row from a DbAlarm to a DbBuildingSector; entity_id comes from AbsAlarmRelation, and this
 * class adds the indexed related_id column.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkBuildingSector_Alarm extends AbsAlarmRelation<DbBuildingSector> {

    @DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
    protected DbBuildingSector sector;

    /**
     * Updates the superclass and the persisted sector field together.
     */
    public void setRelatedEntity(DbBuildingSector sector) {
        super.setRelatedEntity(sector);
        this.sector = sector;
    }

    public DbBuildingSector getRelatedEntity() {
        return sector;
    }
}
