/*
 * Envelope holding the NetPushScheduleBase found under the push_schedule key of the response.
 */
package com.gardevo.eva.network.model.response.push_schedule;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetPushSchedule extends EvaNetBaseObject {
    @SerializedName("push_schedule")
    public NetPushScheduleBase pushSchedule;
}
