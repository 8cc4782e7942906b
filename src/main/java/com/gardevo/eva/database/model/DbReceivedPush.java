/*
 * Logs a received push as an ORMLite row: alarm and atomic ids, arrival time, an external flag and
 * an integer state.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbBaseObject;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbReceivedPush extends EvaDbBaseObject {

    public static final String CN_RECEIVED_AT = "received_at";
    public static final String CN_ATOMIC_ID = "atomic_id";
    public static final String CN_ALARM_ID = "alarm_id";
    public static final String CN_STATE = "state";

    @DatabaseField(columnName = CN_RECEIVED_AT, dataType = DataType.DATE_LONG)
    public Date receivedAt;

    @DatabaseField(columnName = CN_ATOMIC_ID)
    public String atomicId;

    @DatabaseField(columnName = CN_ALARM_ID)
    public String alarmId;

    @DatabaseField
    public boolean isExternalPush;

    @DatabaseField(columnName = CN_STATE)
    public int state;

    /**
     * Sets state to 0. The parameters come as alarmId then atomicId, so callers must pass the two
     * ids in that order.
     */
    public DbReceivedPush(String alarmId, String atomicId, boolean isExternalPush, Date receivedAt) {
        this.receivedAt = receivedAt;
        this.alarmId = alarmId;
        this.atomicId = atomicId;
        this.isExternalPush = isExternalPush;
        this.state = 0;
    }

    /**
     * No-argument form for ORMLite, which fills in the fields after construction; until then all
     * fields are null, false or 0.
     */
    public DbReceivedPush() {
    }
}
