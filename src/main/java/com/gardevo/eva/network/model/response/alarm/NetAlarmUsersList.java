/*
 * Wraps the JSON array under "users" as a list of NetUser.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;
import com.gardevo.eva.network.model.response.user.NetUser;

import java.util.List;

public class NetAlarmUsersList extends EvaNetBaseListWrapper<NetUser>
{
  @SerializedName("users") public List<NetUser> items;

  @Override
  public List<NetUser> getItemsList() {
    // Returns the deserialized list directly; it remains null when "users" was not in the
    // response.
    return items;
  }
}
