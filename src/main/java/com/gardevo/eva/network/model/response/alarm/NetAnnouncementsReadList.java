/*
 * Wrapper for read confirmations: the "read_confirmations" array exposed through getItemsList,
 * plus a NetTimestamps block from the same response.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetAnnouncementsReadList extends EvaNetBaseListWrapper<NetAnnouncementsConfirmation>
{
  public NetTimestamps timestamps;
  @SerializedName("read_confirmations") public List<NetAnnouncementsConfirmation> items;

  @Override
  public List<NetAnnouncementsConfirmation> getItemsList() {
    // Gives back that list directly, or null if absent.
    return items;
  }
}
