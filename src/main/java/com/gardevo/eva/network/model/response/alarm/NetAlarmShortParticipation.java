/*
 * Compact pair of an alarm id, read from the id key, and its participate string.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetAlarmShortParticipation extends EvaNetBaseObject {
    @SerializedName("id")
    public String alarmId;
    @SerializedName("participate")
    public String participate;
}
