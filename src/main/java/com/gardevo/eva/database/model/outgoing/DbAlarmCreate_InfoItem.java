/*
 * Row storing one answer string for a DbAlarmCreate, loaded into the parent's eager infoItemsList
 * through the alarm field.
 */
package com.gardevo.eva.database.model.outgoing;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbAlarmCreate_InfoItem extends EvaDbEntity {

	public static final String CN_ALARM_ID = "alarm_create_id";

	@DatabaseField
	public String answer;

	/**
	 * Named alarm_create_id so queries can use CN_ALARM_ID; uniqueCombo joins it with any other
	 * uniqueCombo columns.
	 */
	@DatabaseField(foreign = true, columnName = CN_ALARM_ID, uniqueCombo = true)
	public DbAlarmCreate alarm;

	@Override
	public Class<? extends EvaDbRelation> getLinkingClassFor(
			Class<? extends EvaDbEntity> cls) {
		return null;
	}
}
