/*
 * Gson data holder for one alarm status change from the server: the initiator's id and user
 * record, the old and new status codes, the server time stamp under "dt", and a note.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.response.user.NetUser;

import java.util.Date;

public class NetAlarmStatus extends EvaNetBaseObject
{
  public String id;
  @SerializedName("initiator")  public String initiatorId;
  @SerializedName("initiator_info")  public NetUser initiatorInfo;
  @SerializedName("new_status")  public int statusNew;
  @SerializedName("old_status")  public int statusOld;
  @SerializedName("dt")  public Date timestampServer;
  public String note;
}
