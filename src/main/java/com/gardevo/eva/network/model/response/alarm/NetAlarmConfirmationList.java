/*
 * Wraps the confirmations array together with a timestamps object from the same response.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetAlarmConfirmationList extends EvaNetBaseListWrapper<NetAlarmConfirmation> {
    @SerializedName("confirmations")
    public List<NetAlarmConfirmation> items;
    public NetTimestamps timestamps;

    /**
     * Returns the field itself, which is null when the JSON has no confirmations key.
     */
    @Override
    public List<NetAlarmConfirmation> getItemsList() {
        return items;
    }
}
