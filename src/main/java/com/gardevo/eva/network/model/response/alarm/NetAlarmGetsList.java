/*
 * Wraps the alarms array of NetInternalAlarmGet items together with timestamps.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetAlarmGetsList
        extends EvaNetBaseListWrapper<NetInternalAlarmGet> {
    @SerializedName("alarms")
    public List<NetInternalAlarmGet> items;
    public NetTimestamps timestamps;

    @Override
    public List<NetInternalAlarmGet> getItemsList() {
        return items;
    }

    /**
     * Replaces the list reference outright, so getItemsList then returns exactly the list passed
     * in, even if it is null.
     */
    public void setItemsList(List<NetInternalAlarmGet> items) {
        this.items = items;
    }
}
