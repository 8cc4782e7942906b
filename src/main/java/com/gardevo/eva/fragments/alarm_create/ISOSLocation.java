/*
 * Supplies the coordinates and location text of an SOS alarm.
 */
package com.gardevo.eva.fragments.alarm_create;

import com.gardevo.eva.network.model.response.alarm.NetAlarmCoordinates;

public interface ISOSLocation {
    NetAlarmCoordinates getCoordinates();
    String getLocation();
}
