/*
 * Holds latitude, longitude and accuracy together with a time of update.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.Date;

public class NetAlarmCoordinates extends EvaNetBaseObject {
    public double latitude;
    public double longitude;
    public double accuracy;

    /**
     * updatedAt is not declared here; the constructor assigns it to the field inherited from
     * EvaNetBaseObject.
     */
    public NetAlarmCoordinates(double latitude, double longitude, double accuracy, Date updatedAt) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.updatedAt = updatedAt;
    }
}
