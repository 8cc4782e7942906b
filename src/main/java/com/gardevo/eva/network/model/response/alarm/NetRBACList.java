/*
 * Reads the "rbac_records" array into NetRBAC permission records.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetRBACList extends EvaNetBaseListWrapper<NetRBAC>
{
  @SerializedName("rbac_records") public List<NetRBAC> items;

  @Override
  public List<NetRBAC> getItemsList()
  {
    // Returns that list as deserialized, or null.
    return items;
  }
}
