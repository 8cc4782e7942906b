/*
 * Stored record of an alarm to be created, with its text, ESPA detector ids, status, flags,
 * coordinates, and creation and upload times. Its id lists, info items and attachments live in
 * child tables that point back to it. They are loaded eagerly whenever a DbAlarmCreate is read,
 * each ordered by the sort_key column.
 */
package com.gardevo.eva.database.model.outgoing;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.DbAlarmCoordinates;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbAlarmCreate extends EvaDbEntity {

	/**
	 * Column name for dateUploaded, exposed so queries can filter or sort on upload time.
	 */
	public static final String CN_DATE_UPLOADED = "date_uploaded";
	
	@DatabaseField
	public String assignedId;

	@DatabaseField
	public String alarmTitle;

	@DatabaseField
	public String alarmMessage;

	@DatabaseField
	public String espaDetectorId;

	@DatabaseField
	public String espaSystemId;

	@DatabaseField
	public String espaDetectorGroup;
	
	@DatabaseField
	public String alarmTypeId;

	@ForeignCollectionField(eager = true, orderColumnName = "sort_key")
	public ForeignCollection<DbAlarmCreate_AlarmLevelIds> alarmLevelIds;

	@ForeignCollectionField(eager = true, orderColumnName = "sort_key")
	public ForeignCollection<DbAlarmCreate_AlarmSectorIds> alarmSectorIds;

	@ForeignCollectionField(eager = true, orderColumnName = "sort_key")
	public ForeignCollection<DbAlarmCreate_BuildingSectorIds> buildingSectorIds;

	@ForeignCollectionField(eager = true, orderColumnName = "sort_key")
	public ForeignCollection<DbAlarmCreate_RoomSectorIds> roomSectorIds;

	@DatabaseField
	public int currentStatus;

	@DatabaseField(canBeNull = true)
	public int alarmIntensity;

	@DatabaseField
	public boolean isFromHeartBeat = false;

	@DatabaseField
	public boolean sendEmail = false;

	/**
	 * Unlike the other collections, info items come back in descending sort_key order.
	 */
	@ForeignCollectionField(eager = true, orderAscending = false, orderColumnName = "sort_key")
	public ForeignCollection<DbAlarmCreate_InfoItem> infoItemsList;

	@ForeignCollectionField(eager = true, orderColumnName = "sort_key")
	public ForeignCollection<DbAlarmCreate_Attachment> attachments;

	@DatabaseField(foreign = true)
	public DbAlarmCoordinates alarmCoordinates;

	/**
	 * Both dates are stored as long millisecond values, not as date text.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG)
	public Date dateCreated;
	
	@DatabaseField(dataType = DataType.DATE_LONG, columnName = CN_DATE_UPLOADED)
	public Date dateUploaded;

	/**
	 * Null or empty input changes nothing. Otherwise the system and group become "1" along with
	 * the detector id, so "42" gives system "1", group "1" and detector "42".
	 */
	public void setESPADetectorId(String espaDetectorId) {
		if ((espaDetectorId != null) && (!espaDetectorId.isEmpty())) {
			espaSystemId = "1";
			espaDetectorGroup = "1";
			this.espaDetectorId = espaDetectorId;
		}
	}

	/**
	 * Reports no linking class for any requested class by returning null.
	 */
	@Override
	public Class<? extends EvaDbRelation> getLinkingClassFor(
			Class<? extends EvaDbEntity> cls) {
		return null;
	}
}
