/*
 * Gson model of per-alarm-type settings flags: geo position on create, duplicate handling, alarm
 * folding and GPS tracking. It is Serializable, like NetAlarmType, which holds it.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.io.Serializable;

public class NetAlarmTypeSettings extends EvaNetBaseObject implements Serializable
{
  @SerializedName("geo_position_on_create")  public boolean geoPositionOnCreate;
  @SerializedName("allow_duplicates")  public boolean allowDuplicates;
  @SerializedName("fold_alarms") public boolean foldAlarms;
  @SerializedName("gps_tracking") public boolean gpsTracking;
}
