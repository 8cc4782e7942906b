/*
 * Link row joining a DbAlarmType (entity_id) to a DbParticipationOption (related_id). Both columns
 * are indexed foreign keys marked uniqueCombo, so a type and option pair makes up the row's
 * uniqueness rule.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbParticipationOption;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkParticipationOption_AlarmType extends
		EvaDbRelation<DbAlarmType, DbParticipationOption> {

	@DatabaseField(columnName = "entity_id", uniqueCombo = true, foreign = true, index = true)
	protected DbAlarmType alarmType;

	@DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
	protected DbParticipationOption option;

	/**
	 * Setters update the superclass and then the annotated field the ORM writes, so both must go
	 * through these methods.
	 */
	public void setRelatedEntity(DbParticipationOption option) {
		super.setRelatedEntity(option);
		this.option = option;
	}

	public DbParticipationOption getRelatedEntity() {
		return option;
	}

	public void setMainEntity(DbAlarmType alarmType) {
		super.setMainEntity(alarmType);
		this.alarmType = alarmType;
	}

	public DbAlarmType getMainEntity() {
		return alarmType;
	}

}
