package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Keeps track of FCM registration IDs: the registrationID (regID), the action (register/unregister),
 * a timestamp when the regID was retrieved from the external service (receivedFromFcmAt) and a
 * timestamp when this regID was sent to the eva server or null if this has not yet happened
 * (sentToServerAt).
 */

@DatabaseTable
public class DbFcmRegistrationId extends EvaDbEntity {

    /**
     * Stored by constant name, so renaming REGISTER or UNREGISTER makes stored rows unreadable.
     */
    public static enum Action {
        REGISTER,
        UNREGISTER
    }

    public static final String CN_ACTION = "action";
    public static final String CN_RECEIVED = "received_from_fcm";
    public static final String CN_SENT = "sent_to_server";
    public static final String CN_REGID = "regid";

    @DatabaseField(columnName = CN_ACTION, dataType = DataType.ENUM_STRING)
    public Action action;

    @DatabaseField(columnName = CN_REGID)
    public String regID;

    /**
     * DATE_LONG stores epoch milliseconds, so both timestamp columns compare numerically in SQL.
     */
    @DatabaseField(columnName = CN_RECEIVED, dataType = DataType.DATE_LONG)
    public Date receivedFromFcmAt;

    @DatabaseField(columnName = CN_SENT, dataType = DataType.DATE_LONG)
    public Date sentToServerAt;


    /**
     * regID is left out of this text. Only the row ids, action and both timestamps are printed.
     */
    @Override
    public String toString() {
        return "DbFcmRegistrationId{" +
                "_id=" + _id +
                ", id=" + id +
                ", action=" + action +
                ", receivedFromFcmAt=" + receivedFromFcmAt +
                ", sentToServerAt=" + sentToServerAt +
                '}';
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> otherClass) {
        return null;
    }

}
