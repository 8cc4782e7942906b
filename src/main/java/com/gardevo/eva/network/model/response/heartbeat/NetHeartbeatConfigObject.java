/*
 * Envelope whose params member, matched by field name, holds the NetHeartbeatConfig.
 */
package com.gardevo.eva.network.model.response.heartbeat;

import java.io.Serializable;

public class NetHeartbeatConfigObject implements Serializable {
    public NetHeartbeatConfig params;
}
