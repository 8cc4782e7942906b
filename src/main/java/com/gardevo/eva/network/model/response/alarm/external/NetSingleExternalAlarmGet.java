/*
 * Response envelope for a single external alarm found under the external_alarm key; alarm is null
 * when that key is missing.
 */
package com.gardevo.eva.network.model.response.alarm.external;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.io.Serializable;

public class NetSingleExternalAlarmGet extends EvaNetBaseObject implements Serializable
{
    // -------------------
    // Public fields
    // -------------------
    @SerializedName("external_alarm")
    public NetExternalAlarmGet alarm;
}
