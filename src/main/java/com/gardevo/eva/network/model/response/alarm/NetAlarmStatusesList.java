/*
 * Gson wrapper that reads the JSON array under "statuses" into NetAlarmStatus objects.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetAlarmStatusesList extends EvaNetBaseListWrapper<NetAlarmStatus>
{
  @SerializedName("statuses") public List<NetAlarmStatus> items;

  @Override
  public List<NetAlarmStatus> getItemsList()
  {
    // Returns the deserialized list itself, which stays null when the key was absent.
    return items;
  }
}
