/*
 * Wrapper for an announcements response: the "announcements" array exposed through getItemsList,
 * plus a NetTimestamps block read beside it.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetAnnouncementsList extends EvaNetBaseListWrapper<NetInternalAlarmGet>
{
  public NetTimestamps timestamps;
  @SerializedName("announcements") public List<NetInternalAlarmGet> items;

  @Override
  public List<NetInternalAlarmGet> getItemsList()
  {
    // Returns the deserialized list, which is null when the key is absent.
    return items;
  }
}
