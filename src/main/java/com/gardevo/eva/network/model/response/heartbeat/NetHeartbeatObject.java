/*
 * Envelope whose heartbeat member, matched by field name, holds the NetHeartbeat.
 */
package com.gardevo.eva.network.model.response.heartbeat;

import java.io.Serializable;

public class NetHeartbeatObject implements Serializable {
    public NetHeartbeat heartbeat;
}
