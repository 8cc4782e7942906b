/*
 * Wraps the list of external alarms read from the external_alarms key and exposes it through the
 * getItemsList hook of EvaNetBaseListWrapper.
 */
package com.gardevo.eva.network.model.response.alarm.external;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetExternalAlarmGetsList extends EvaNetBaseListWrapper<NetExternalAlarmGet>
{
    // -------------------
    // Public fields
    // -------------------
    @SerializedName("external_alarms")
    public List<NetExternalAlarmGet> items;

    // -------------------
    // Public methods
    // -------------------
    @Override
    public List<NetExternalAlarmGet> getItemsList()
    {
        // Returns the parsed list itself, which is null when the key was absent from the JSON.
        return this.items;
    }
}
