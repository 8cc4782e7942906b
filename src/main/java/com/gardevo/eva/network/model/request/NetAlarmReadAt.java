/*
 * Carries two dates. The constructor fills readAt, serialized as action_at, while read, serialized
 * as read_at, stays null unless it is set afterwards.
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class NetAlarmReadAt implements Serializable {

    @SerializedName("action_at")
    public Date readAt;
    @SerializedName("read_at")
    public Date read;

    public NetAlarmReadAt(Date readAt) {
        this.readAt = readAt;
    }

}
