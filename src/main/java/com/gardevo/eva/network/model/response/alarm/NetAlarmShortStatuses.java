/*
 * Compact pair of an alarm id and its current status; the status is a string here, unlike the int
 * in NetAlarmGet.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetAlarmShortStatuses extends EvaNetBaseObject {
    @SerializedName("id")
    public String alarmId;
    @SerializedName("current_status")
    public String currentStatus;
}
