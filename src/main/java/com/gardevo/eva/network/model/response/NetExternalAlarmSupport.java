/*
 * Gson model for one boolean flag, which stays false when the JSON omits the key.
 */
package com.gardevo.eva.network.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NetExternalAlarmSupport implements Serializable {
    @SerializedName("external_alarms_support")
    public boolean externalAlarmsSupport = false;
}
