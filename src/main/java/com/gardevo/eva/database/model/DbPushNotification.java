/*
 * Records a received push notification as an ORMLite row: when it arrived and was shown, its type
 * and kind codes, the alarm and atomic ids, and delivery details such as sound, service and user.
 * The constructor fills in the fields known when the push is received. assignToAlarm, message and
 * showedAt stay false or null until set directly. Helpers classify the kind and derive a
 * notification id from the alarm id.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbBaseObject;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbPushNotification extends EvaDbBaseObject {

    public static final int TYPE_MISSED_PERSON_PUSH = 2;
    public static final int TYPE_EXTERNAL_ALARM_PUSH = 3;

    /**
     * Values stored in kind. isUpdateOrEndPush groups the last two, so NO_KIND and NEW_ALARM both
     * count as neither update nor end.
     */
    public static final int KIND_NO_KIND = 0;
    public static final int KIND_NEW_ALARM = 1;
    public static final int KIND_UPDATED_ALARM = 2;
    public static final int KIND_ENDED_ALARM = 3;

    public static final String CN_RECEIVED_AT = "received_at";
    public static final String CN_PUSH_TYPE = "push_type";
    public static final String CN_ATOMIC_ID = "atomic_id";
    public static final String CN_ALARM_ID = "alarm_id";
    public static final String CN_ASSIGN_TO_ALARM = "assign_to_alarm";
    public static final String CN_SHOWED_AT = "showed_at";

    static final long serialVersionUID = 6261444212698625201L;

    /**
     * DATE_LONG stores the date as epoch milliseconds in a long column.
     */
    @DatabaseField(columnName = CN_RECEIVED_AT, dataType = DataType.DATE_LONG)
    public Date receivedAt;

    @DatabaseField(columnName = CN_PUSH_TYPE)
    public int pushType;

    @DatabaseField(columnName = CN_ASSIGN_TO_ALARM)
    public boolean assignToAlarm;

    @DatabaseField(columnName = CN_ATOMIC_ID)
    public String atomicId;

    @DatabaseField(columnName = CN_ALARM_ID)
    public String alarmId;

    @DatabaseField
    public String message;

    @DatabaseField
    public boolean critical;

    @DatabaseField
    public int kind;

    @DatabaseField
    public String soundName;

    @DatabaseField
    public String service;

    @DatabaseField
    public String userId;

    @DatabaseField(columnName = CN_SHOWED_AT, dataType = DataType.DATE_LONG)
    public Date showedAt;

    /**
     * The sound argument goes into soundName. The other parameters map to the fields of the same
     * name.
     */
    public DbPushNotification(
        String atomicId, Date receivedAt, String userId, int pushType,
        int kind, boolean critical, String alarmId, String sound, String service
    ) {
        this.atomicId = atomicId;
        this.receivedAt = receivedAt;
        this.pushType = pushType;
        this.kind = kind;
        this.alarmId = alarmId;
        this.critical = critical;
        soundName = sound;
        this.service = service;
        this.userId = userId;
    }

    public DbPushNotification() {}

    public boolean isUpdateOrEndPush() {
        return kind == KIND_UPDATED_ALARM || kind == KIND_ENDED_ALARM;
    }

    @Override
    public String toString() {
        return "DbPushNotification{" +
                "alarmId='" + alarmId + '\'' +
                ", atomicId='" + atomicId + '\'' +
                ", receivedAt=" + receivedAt +
                '}';
    }

    @Override
    public int hashCode() {
        // Starts from the base hash, then folds in atomicId and alarmId with multiplier 31. A null
        // id adds 0, so two objects with equal base hashes and both ids null hash alike.
        int result = super.hashCode();
        result = 31 * result + (atomicId != null ? atomicId.hashCode() : 0);
        result = 31 * result + (alarmId != null ? alarmId.hashCode() : 0);
        return result;
    }

    /**
     * Derives the id from alarmId alone, so every push for one alarm yields the same value.
     * alarmId must be non-null here, or the call throws NullPointerException.
     */
    public int getNotificationID() {
        return alarmId.hashCode();
    }
}
