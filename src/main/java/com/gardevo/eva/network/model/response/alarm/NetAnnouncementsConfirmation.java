/*
 * Read confirmation for an announcement, holding the reading user's id and the time it was read,
 * from "user_id" and "read_at".
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.Date;

public class NetAnnouncementsConfirmation extends EvaNetBaseObject
{
  @SerializedName("user_id") public String userId;
  @SerializedName("read_at") public Date readAt;
}
