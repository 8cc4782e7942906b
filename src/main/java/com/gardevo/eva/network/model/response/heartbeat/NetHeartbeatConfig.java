/*
 * Default heartbeat settings read from JSON; the two warning keys are the same heartbeat_warning1
 * and heartbeat_warning2 keys NetHeartbeat reads.
 */
package com.gardevo.eva.network.model.response.heartbeat;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetHeartbeatConfig extends EvaNetBaseObject {
    @SerializedName("heartbeat_interval_default")
    public int heartbeatIntervalDefault;

    @SerializedName("heartbeat_warning1")
    public int heartbeatWarning1;

    @SerializedName("heartbeat_warning2")
    public int heartbeatWarning2;
}
