/*
 * Wraps the messages array of NetAlarmMessage items.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetAlarmMessagesList extends EvaNetBaseListWrapper<NetAlarmMessage> {
    @SerializedName("messages")
    public List<NetAlarmMessage> items;

    /**
     * Returns the live field, which is null when messages is absent from the JSON.
     */
    @Override
    public List<NetAlarmMessage> getItemsList() {
        return items;
    }
}
