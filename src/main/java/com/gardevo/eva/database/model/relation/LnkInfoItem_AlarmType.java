/*
 * Link row joining a DbAlarmType (entity_id) to a DbInfoItem (related_id). Both columns are
 * indexed foreign keys marked uniqueCombo, so a type and item pair makes up the row's uniqueness
 * rule.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbInfoItem;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkInfoItem_AlarmType extends
		EvaDbRelation<DbAlarmType, DbInfoItem> {

	@DatabaseField(columnName = "entity_id", uniqueCombo = true, foreign = true, index = true)
	protected DbAlarmType alarmType;

	@DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
	protected DbInfoItem infoItem;

	/**
	 * Setters update the superclass and then the annotated field the ORM writes, so both must go
	 * through these methods.
	 */
	public void setRelatedEntity(DbInfoItem infoItem) {
		super.setRelatedEntity(infoItem);
		this.infoItem = infoItem;
	}

	public DbInfoItem getRelatedEntity() {
		return infoItem;
	}

	public void setMainEntity(DbAlarmType alarmType) {
		super.setMainEntity(alarmType);
		this.alarmType = alarmType;
	}

	public DbAlarmType getMainEntity() {
		return alarmType;
	}
}
