/*
 * Reads the "info_items" array into NetInfoItem objects.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetInfoItemsList extends EvaNetBaseListWrapper<NetInfoItem>
{
  @SerializedName("info_items") public List<NetInfoItem> items;

  @Override
  public List<NetInfoItem> getItemsList() {
    // Returns the deserialized list directly, null if the key was absent.
    return items;
  }
}
