/*
 * Push schedule settings from JSON: a limit_sound flag and a days list whose element type comes
 * from the request model package.
 */
package com.gardevo.eva.network.model.response.push_schedule;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.request.NetPushScheduleDays;

import java.util.List;

public class NetPushScheduleBase extends EvaNetBaseObject {
    @SerializedName("limit_sound")
    public boolean limitSound;
    @SerializedName("days")
    public List<NetPushScheduleDays> dayList;
}
