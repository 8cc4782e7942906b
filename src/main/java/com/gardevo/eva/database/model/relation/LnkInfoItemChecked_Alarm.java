/*
 * Link row from a DbAlarm to a DbAlarmInfoItem; entity_id comes from AbsAlarmRelation, and this
 * class adds the indexed related_id column.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.model.DbAlarmInfoItem;
import com.j256.ormlite.field.DatabaseField;

public class LnkInfoItemChecked_Alarm extends AbsAlarmRelation<DbAlarmInfoItem> {

    @DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
    protected DbAlarmInfoItem infoItem;

    /**
     * Updates the superclass and the persisted field together.
     */
    public void setRelatedEntity(DbAlarmInfoItem infoItem) {
        super.setRelatedEntity(infoItem);
		this.infoItem = infoItem;
	}
	
	public DbAlarmInfoItem getRelatedEntity() {
		return infoItem;
	}
}
