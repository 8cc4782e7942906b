/*
 * One answer to an info item: the answering user's id and details, the answer text and its
 * timestamp.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.response.user.NetUser;

import java.util.Date;

public class NetAlarmInfoItemAnswer extends EvaNetBaseObject {
    @SerializedName("user_id")
    public String userId;
    @SerializedName("user_info")
    public NetUser userInfo;
    public String answer;
    @SerializedName("timestamp")
    public Date timestamp;
}
