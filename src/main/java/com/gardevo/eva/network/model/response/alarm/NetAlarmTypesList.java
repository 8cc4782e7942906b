/*
 * Reads the JSON array under "alarm_types" into NetAlarmType objects.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetAlarmTypesList extends EvaNetBaseListWrapper<NetAlarmType>
{
  @SerializedName("alarm_types") public List<NetAlarmType> items;

  @Override
  public List<NetAlarmType> getItemsList()
  {
    // Hands back the deserialized list as is; it is null if the key was missing.
    return items;
  }
}
