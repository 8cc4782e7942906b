/*
 * Conference settings read from JSON: the conference system type string and whether it is active.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetTelco extends EvaNetBaseObject {

  @SerializedName("conference_system_type") public String conferenceSystemType;
  public boolean active;
}
