/*
 * Stores one latitude/longitude point with accuracy and update time, used by DbAlarm as a foreign
 * row for both alarm and sector coordinates. The four-argument constructor leaves id unset, while
 * the two-argument one assigns a random UUID id and leaves accuracy at 0 and updatedAt null.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

@DatabaseTable
public class DbAlarmCoordinates extends EvaDbEntity {

    public static final String CN_LATITUDE = "latitude";
    public static final String CN_LONGITUDE = "longitude";
    public static final String CN_ACCURACY = "accuracy";
    public static final String CN_UPDATED_AT = "updatedAt";

    @DatabaseField(columnName = CN_LATITUDE)
    public double latitude;

    @DatabaseField(columnName = CN_LONGITUDE)
    public  double longitude;

    @DatabaseField(columnName = CN_ACCURACY)
    public double accuracy;

    @DatabaseField(columnName = CN_UPDATED_AT, dataType = DataType.DATE_STRING)
    public Date updatedAt;

    public DbAlarmCoordinates() {
    }

    public DbAlarmCoordinates(double latitude, double longitude, double accuracy, Date updatedAt) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.updatedAt = updatedAt;
    }

    /**
     * A fresh random UUID string gives each point built this way its own id before it is saved.
     */
    public DbAlarmCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        return null;
    }
}
