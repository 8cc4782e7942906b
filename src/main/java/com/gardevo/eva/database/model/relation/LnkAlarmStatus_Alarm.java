/*
 * Link row from a DbAlarm to a DbAlarmStatus; entity_id comes from AbsAlarmRelation, and this
 * class adds the indexed related_id column.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.model.DbAlarmStatus;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkAlarmStatus_Alarm extends AbsAlarmRelation<DbAlarmStatus> {
	
	@DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
    protected DbAlarmStatus status;
	
	/**
	 * Updates the superclass and the persisted status field together.
	 */
	public void setRelatedEntity(DbAlarmStatus status) {
        super.setRelatedEntity(status);
		this.status = status;
	}
	
	public DbAlarmStatus getRelatedEntity() {
		return status;
	}


}
