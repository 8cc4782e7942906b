/*
 * Link row joining a DbAlarmSector (entity_id) to a DbRoomSector (related_id). Both columns are
 * indexed foreign keys marked uniqueCombo, so a sector and room pair makes up the row's uniqueness
 * rule.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkAlarmSector_RoomSector extends
		EvaDbRelation<DbAlarmSector, DbRoomSector> {

	@DatabaseField(columnName = "entity_id", uniqueCombo = true, foreign = true, index = true)
	protected DbAlarmSector alarmSector;

	@DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
	protected DbRoomSector roomSector;

	/**
	 * Setters update the superclass and then the annotated field the ORM writes, so both must go
	 * through these methods.
	 */
	public void setRelatedEntity(DbRoomSector roomSector) {
		super.setRelatedEntity(roomSector);
		this.roomSector = roomSector;
	}

	public DbRoomSector getRelatedEntity() {
		return roomSector;
	}

	public void setMainEntity(DbAlarmSector alarmSector) {
		super.setMainEntity(alarmSector);
		this.alarmSector = alarmSector;
	}

	public DbAlarmSector getMainEntity() {
		return alarmSector;
	}

}
