/*
 * Holds coordinates, a message and an interval; the interval defaults to 15 * 60 = 900.
 */
package com.gardevo.eva.network.model.response;

import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.response.alarm.NetCoordinatesTmp;

public class NetHeartbeatInformation extends EvaNetBaseObject {
    public NetCoordinatesTmp coordinates;
    public String message;
    public int interval = 15 * 60;

    public NetHeartbeatInformation() {
    }

    public NetHeartbeatInformation(NetCoordinatesTmp coordinates, String message, int interval) {
        this.coordinates = coordinates;
        this.message = message;
        // Zero keeps the default, so new NetHeartbeatInformation(c, m, 0) has an interval of 900.
        // Any other value is stored as given, including a negative one.
        if (interval != 0) {
            this.interval = interval;
        }
    }
}
