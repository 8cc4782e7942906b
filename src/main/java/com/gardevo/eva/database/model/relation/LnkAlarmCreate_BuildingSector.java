/*
 * Link row joining a DbAlarmCreate (entity_id) to a DbBuildingSector (related_id). Both columns
 * are indexed foreign keys marked uniqueCombo, so the pair forms the row's uniqueness rule.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkAlarmCreate_BuildingSector extends
		EvaDbRelation<DbAlarmCreate, DbBuildingSector> {

	@DatabaseField(columnName = "entity_id", uniqueCombo = true, foreign = true, index = true)
	protected DbAlarmCreate alarmCreate;

	@DatabaseField(columnName = "related_id", uniqueCombo = true, foreign = true, index = true)
	protected DbBuildingSector buildingSector;

	/**
	 * Each setter hands the value to the superclass first and then to its own annotated field;
	 * only the annotated field is written to the column by the ORM.
	 */
	public void setRelatedEntity(DbBuildingSector buildingSector) {
		super.setRelatedEntity(buildingSector);
		this.buildingSector = buildingSector;
	}

	/**
	 * After a query, the returned sector has only its id filled, because foreign fields are not
	 * auto-refreshed here.
	 */
	public DbBuildingSector getRelatedEntity() {
		return buildingSector;
	}

	public void setMainEntity(DbAlarmCreate alarmCreate) {
		super.setMainEntity(alarmCreate);
		this.alarmCreate = alarmCreate;
	}

	public DbAlarmCreate getMainEntity() {
		return alarmCreate;
	}
}
