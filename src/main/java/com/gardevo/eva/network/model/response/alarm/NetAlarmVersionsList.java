/*
 * Reads the "alarm_versions" array into NetAlarmVersion objects.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetAlarmVersionsList extends EvaNetBaseListWrapper<NetAlarmVersion>
{
  @SerializedName("alarm_versions") public List<NetAlarmVersion> items;

  @Override
  public List<NetAlarmVersion> getItemsList() {
    // Returns the list Gson built, or null if that key was absent.
    return items;
  }
}
