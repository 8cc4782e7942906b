/*
 * Request body for creating an alarm. It extends NetAlarmBase with a type id, flags, location,
 * info items, attachments, a manual-create flag and a status; its wrapper field name is "alarm".
 * Both lists start empty rather than null, so callers can add to them directly.
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.gardevo.eva.network.model.response.alarm.NetAlarmBase;
import com.gardevo.eva.network.model.response.alarm.NetInfoItemOutgoing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NetAlarmCreate extends NetAlarmBase implements IEvaNetCreateObjectWrapper, Serializable {

    public static final String TAG;

    static {
        TAG = "NetAlarmCreate";
    }

    @SerializedName("alarm_type")
    public String alarmTypeId;

    /**
     * Carries no SerializedName, unlike its neighbours, and defaults to false.
     */
    public boolean isFromHeartbeat = false;

    @SerializedName("flags")
    public NetAlarmFlags flags;

    @SerializedName("location_id")
    public String locationId;

    @SerializedName("info_items")
    public List<NetInfoItemOutgoing> infoItemsList = new ArrayList<>();

    @SerializedName("attachments")
    public List<NetAlarmAttachment> attachments = new ArrayList<>();

    @SerializedName("manual_create")
    public boolean alarmManualCreate;

    @SerializedName("current_status")
    public int currentStatus;

    /**
     * Device-side creation time, assigned by the caller; both constructors leave it null.
     */
    @SerializedName("device_created_at")
    public Date deviceCreatedAt;

    public NetAlarmCreate() {
        // empty
    }

    /**
     * Sets only the alarm type; flags, location, status and the other fields stay at their
     * defaults of null, false or 0.
     */
    public NetAlarmCreate(String alarmType) {
        this.alarmTypeId = alarmType;
    }

    @Override
    public String getObjectWrapperFieldName() {
        return "alarm";
    }
}
