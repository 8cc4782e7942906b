/*
 * One history entry that links the user details in user_info to the alarm level ids in
 * alarm_levels.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.response.user.NetUser;

import java.util.List;

public class NetAlarmLevelHistory extends EvaNetBaseObject {
    @SerializedName("user_info")
    public NetUser userInfo;
    @SerializedName("alarm_levels")
    public List<String> alarmLevelIds;
}
