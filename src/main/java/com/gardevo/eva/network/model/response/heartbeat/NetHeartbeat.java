/*
 * Heartbeat state read from JSON: the time of the last confirmation, an interval and two warning
 * levels, all three as plain ints.
 */
package com.gardevo.eva.network.model.response.heartbeat;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.Date;

public class NetHeartbeat extends EvaNetBaseObject {
    @SerializedName("id")
    public String id;

    /**
     * Gson parses last_confirm into a Date using the date format its builder is configured with.
     */
    @SerializedName("last_confirm")
    public Date lastConfirmation;

    @SerializedName("heartbeat_interval")
    public int interval;

    @SerializedName("heartbeat_warning1")
    public int warningLevel1;

    @SerializedName("heartbeat_warning2")
    public int warningLevel2;
}
