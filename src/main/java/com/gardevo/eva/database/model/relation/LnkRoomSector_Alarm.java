/*
 * Link row from a DbAlarm to a DbRoomSector; entity_id comes from AbsAlarmRelation, and this class
 * adds the indexed related_id column.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkRoomSector_Alarm extends AbsAlarmRelation<DbRoomSector> {

	@DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
	protected DbRoomSector sector;

	/**
	 * Updates the superclass and the persisted sector field together.
	 */
	public void setRelatedEntity(DbRoomSector sector) {
		super.setRelatedEntity(sector);
		this.sector = sector;
	}

	public DbRoomSector getRelatedEntity() {
		return sector;
	}
}
