/*
 * Link row joining a DbAlarmType (entity_id) to a DbAlarmLevel (related_id). Both columns are
 * indexed foreign keys marked uniqueCombo, so a type and level pair makes up the row's uniqueness
 * rule.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkAlarmLevel_AlarmType extends
		EvaDbRelation<DbAlarmType, DbAlarmLevel> {

	@DatabaseField(columnName = "entity_id", uniqueCombo = true, foreign = true, index = true)
	protected DbAlarmType alarmType;

	@DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
	protected DbAlarmLevel alarmLevel;

	/**
	 * Setters update the superclass and then the annotated field the ORM writes, so both must go
	 * through these methods.
	 */
	public void setRelatedEntity(DbAlarmLevel alarmLevel) {
		super.setRelatedEntity(alarmLevel);
		this.alarmLevel = alarmLevel;
	}

	public DbAlarmLevel getRelatedEntity() {
		return alarmLevel;
	}

	public void setMainEntity(DbAlarmType alarmType) {
		super.setMainEntity(alarmType);
		this.alarmType = alarmType;
	}

	public DbAlarmType getMainEntity() {
		return alarmType;
	}

}
