/*
 * Record of an alarm level applied to a DbAlarm. It keeps who applied it, as a foreign contact and
 * a user name string, along with when, and the level's server id, name and description. Column
 * names are public constants for building queries. Instances sort newest first by addedAt.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class LnkAlarmLevel_Alarm extends EvaDbEntity implements
		Comparable<LnkAlarmLevel_Alarm> {

	public static final String CN_USER = "user";
	public static final String CN_ADDED_AT = "added_at";
	public static final String CN_LEVEL_SERVER_ID = "level_server_id";
	public static final String CN_ALARM_ID = "alarm_id";
	public static final String CN_USER_NAME = "user_name";
	public static final String CN_ALARM_LEVEL_NAME = "alarm_level_name";
	public static final String CN_ALARM_LEVEL_DESCRIPTION = "alarm_level_description";
	
	@DatabaseField(foreign = true, columnName = CN_USER)
	public DbContact contact;

	@DatabaseField(columnName = CN_ADDED_AT)
	public Date addedAt;

	@DatabaseField(foreign = true, columnName = CN_ALARM_ID)
	public DbAlarm alarm;

	@DatabaseField(columnName = CN_USER_NAME)
	public String userName;

	@DatabaseField(columnName = CN_LEVEL_SERVER_ID)
	public String levelId;

	@DatabaseField(columnName = CN_ALARM_LEVEL_NAME)
	public String levelName;

	@DatabaseField(columnName = CN_ALARM_LEVEL_DESCRIPTION)
	public String levelDescription;
	
	/**
	 * Negates the Date order so later entries come first: 10:05 against 10:00 gives 1, returned as
	 * -1. A null addedAt on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(LnkAlarmLevel_Alarm another) {
		return this.addedAt.compareTo(another.addedAt) * -1;
	}

	@Override
	public Class<? extends EvaDbRelation> getLinkingClassFor(
			Class<? extends EvaDbEntity> cls) {
		return null;
	}
}
