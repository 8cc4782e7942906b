/*
 * Link row joining a DbBuildingSector (entity_id) to a DbAlarmSector (related_id). Both columns
 * are indexed foreign keys marked uniqueCombo, so a building and alarm sector pair makes up the
 * row's uniqueness rule.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkBuildingSector_AlarmSector extends
		EvaDbRelation<DbBuildingSector, DbAlarmSector> {

	@DatabaseField(columnName = "entity_id", uniqueCombo = true, foreign = true, index = true)
	protected DbBuildingSector buildingSector;

	@DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
	protected DbAlarmSector alarmSector;

	/**
	 * Setters update the superclass and then the annotated field the ORM writes, so both must go
	 * through these methods.
	 */
	public void setRelatedEntity(DbAlarmSector alarmSector) {
		super.setRelatedEntity(alarmSector);
		this.alarmSector = alarmSector;
	}

	/**
	 * After a query, the returned sector has only its id filled, because foreign fields are not
	 * auto-refreshed here.
	 */
	public DbAlarmSector getRelatedEntity() {
		return alarmSector;
	}

	public void setMainEntity(DbBuildingSector buildingSector) {
		super.setMainEntity(buildingSector);
		this.buildingSector = buildingSector;
	}

	public DbBuildingSector getMainEntity() {
		return buildingSector;
	}

}
