/*
 * Persists heartbeat state through ORMLite: an interval, two warning levels, the last user and
 * system confirmation times, an active flag, a message and a notification id. The constructor
 * gives each new instance a notification id taken from the clock.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable
public class DbHeartbeat extends EvaDbEntity implements Serializable {

    public static final String CN_WARNING_LEVEL1 = "heartbeat_warning1";
    public static final String CN_WARNING_LEVEL2 = "heartbeat_warning2";
    public static final String CN_HEARTBEAT_INTERVAL = "heartbeat_interval";
    public static final String CN_LAST_CONFIRMATION = "last_confirmation";
    public static final String CN_LAST_CONFIRMATION_SYSTEM = "last_confirmation_system";
    public static final String CN_IS_ACTIVE = "is_active";
    public static final String CN_MESSAGE = "message";
    public static final String CN_NOTIFICATION_ID = "notification_id";

    @DatabaseField(columnName = CN_WARNING_LEVEL1)
    public int warningLevel1;
    @DatabaseField(columnName = CN_WARNING_LEVEL2)
    public int warningLevel2;
    @DatabaseField(columnName = CN_HEARTBEAT_INTERVAL)
    public int interval;
    @DatabaseField(columnName = CN_LAST_CONFIRMATION, dataType = DataType.DATE_STRING)
    public Date lastConfirmation;
    @DatabaseField(columnName = CN_LAST_CONFIRMATION_SYSTEM, dataType = DataType.DATE_STRING)
    public Date lastConfirmationSystem;
    @DatabaseField(columnName = CN_IS_ACTIVE)
    public boolean isActive;
    @DatabaseField(columnName = CN_MESSAGE)
    public String message;
    @DatabaseField(columnName = CN_NOTIFICATION_ID)
    public int notificationId;

    public DbHeartbeat() {
        // Casting the millisecond count to int keeps its low 32 bits, so the id can be negative;
        // e.g. 4294967297L becomes 1. ORMLite also calls this constructor when reading rows and
        // then overwrites the value with the stored column.
        notificationId = (int) System.currentTimeMillis();
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> otherClass) {
        // No many-to-many relations, so every class gives null.
        return null;
    }

}
