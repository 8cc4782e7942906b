/*
 * Holds a user position recorded for an alarm, mapped by ORMLite to the dbusercoordinates table.
 * It reuses the id, latitude, longitude and accuracy fields inherited from DbAlarmCoordinates and
 * adds the alarm id, the action time and a sendOut flag.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = "dbusercoordinates")
public class DbUserCoordinates extends DbAlarmCoordinates implements Serializable {

    public static final String CN_ACTION_AT = "actionAt";

    @DatabaseField
    public String alarmId;

    /**
     * Mapped to the column named by CN_ACTION_AT and stored as a date string, so queries can refer
     * to the column through the constant.
     */
    @DatabaseField(columnName = CN_ACTION_AT, dataType = DataType.DATE_STRING)
    public Date actionAt;

    @DatabaseField(defaultValue = "false")
    public boolean sendOut;

    /**
     * ORMLite needs a no-argument constructor to build objects from query results.
     */
    public DbUserCoordinates() {
    }

    public DbUserCoordinates(String alarmId, double latitude, double longitude, float accuracy, Date actionAt) {
        this.alarmId = alarmId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.actionAt = actionAt;
        this.sendOut = false;
        // Each call draws a new random UUID, so two objects built from identical arguments still
        // become separate rows.
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        // Returns null for every class because no linking relation is defined.
        return null;
    }
}
