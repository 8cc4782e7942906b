/*
 * Records one status transition of an alarm: old and new state, note, initiator and server
 * timestamp. DbAlarm loads these rows as its statuses collection ordered by timestampServer.
 * classifyAlarmStatus reports the new state only when it differs from the old, and compareTo
 * orders rows by timestamp with null timestamps first.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbAlarmStatus extends EvaDbEntity implements Comparable<DbAlarmStatus> {

    public static final String CN_ALARM_ID = "alarm_id";
    public static final String CN_TIMESTAMP_SERVER = "timestamp_server";

    @DatabaseField(columnName = CN_ALARM_ID, foreign = true)
    public DbAlarm alarm;


    /**
     * ENUM_INTEGER stores the ordinal of DbAlarm.State, so the order of that enum's constants must
     * stay fixed for stored rows to keep their meaning.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    public DbAlarm.State statusNew;


    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    public DbAlarm.State statusOld;

    @DatabaseField
    public String note;

    @DatabaseField(foreign = true)
    public DbUser initiator;

    @DatabaseField
    public String initiatorId;

    @DatabaseField
    public String initiatorName;

    @DatabaseField
    public String initiatorInfoJSON;

    @DatabaseField(columnName = CN_TIMESTAMP_SERVER)
    public Date timestampServer;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        return null;
    }

    /**
     * Returns statusNew only for a real change; e.g. UNCONFIRMED to CONFIRMED gives CONFIRMED,
     * while CONFIRMED to CONFIRMED or null to null gives null.
     */
    public static DbAlarm.State classifyAlarmStatus(DbAlarmStatus status) {
        if (status.statusNew != status.statusOld) {
            return status.statusNew;
        } else return null;
    }

    /**
     * A null timestamp sorts before any set one and two nulls compare equal; otherwise Date order
     * applies, oldest first.
     */
    @Override
    public int compareTo(DbAlarmStatus alarmStatus) {
        if (this.timestampServer == null && alarmStatus.timestampServer == null) {
            return 0;
        } else if (this.timestampServer == null) {
            return -1;
        } else if (alarmStatus.timestampServer == null) {
            return 1;
        } else {
            return this.timestampServer.compareTo(alarmStatus.timestampServer);
        }
    }
}
