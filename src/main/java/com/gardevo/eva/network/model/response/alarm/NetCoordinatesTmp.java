package com.gardevo.eva.network.model.response.alarm;

/**
 * The user's last position as the heartbeat timer sends it.
 */
public class NetCoordinatesTmp {
    public double latitude;
    public double longitude;
    public float accuracy;

    public NetCoordinatesTmp(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
