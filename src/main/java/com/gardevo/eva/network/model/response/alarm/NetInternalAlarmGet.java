/*
 * Fetched alarm extended with the encapsulated entities object read from "encapsulated_entities".
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.response.alarm.encapsulated.NetAlarmEncapsulated;

public class NetInternalAlarmGet extends NetAlarmGet
{

  @SerializedName("encapsulated_entities") public NetAlarmEncapsulated encapsulatedEntitiesJSON;
}
