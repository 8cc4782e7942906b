/*
 * One alarm version: the base alarm fields plus the initiating user's id.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;

public class NetAlarmVersion extends NetAlarmBase
{
  @SerializedName("initiator") public String initiatorUserId;
}
