/*
 * Reads the strings under "disabled_alarm_types" into a list.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetDisabledSystemAlarmTypes extends EvaNetBaseListWrapper<String>
{
  @SerializedName("disabled_alarm_types") public List<String> items;

  @Override
  public List<String> getItemsList()
  {
    // Returns that list directly; it is null when the key is missing.
    return items;
  }
}
