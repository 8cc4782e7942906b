/*
 * Wraps the short_statuses array together with timestamps.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.ArrayList;
import java.util.List;

public class NetAlarmShortStatusesList
        extends EvaNetBaseListWrapper<NetAlarmShortStatuses> {
    /**
     * Starts as an empty list, so the list is non-null when short_statuses is missing from the
     * JSON.
     */
    @SerializedName("short_statuses")
    public List<NetAlarmShortStatuses> items = new ArrayList<>();
    public NetTimestamps timestamps;

    @Override
    public List<NetAlarmShortStatuses> getItemsList() {
        return items;
    }
}
