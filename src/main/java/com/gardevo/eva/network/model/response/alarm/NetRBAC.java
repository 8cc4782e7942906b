/*
 * Per-alarm-type permission record: flags for stop, update and create, viewing recipients, and the
 * view_fdp and view_route_maps rights, plus its own id and the alarm type id.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetRBAC extends EvaNetBaseObject {

  @SerializedName("stop") public boolean stop;
  @SerializedName("update") public boolean update;
  @SerializedName("create") public boolean create;
  @SerializedName("view_recipients") public boolean viewRecipients;
  @SerializedName("view_fdp") public boolean showFDP;
  @SerializedName("view_route_maps") public boolean showRM;

  @SerializedName("alarm_type") public String alarmTypeId;
  @SerializedName("id") public String id;

}
