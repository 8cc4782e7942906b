/*
 * Wraps the short_participations array together with the response's timestamps.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.ArrayList;
import java.util.List;

public class NetAlarmShortParticipationList
        extends EvaNetBaseListWrapper<NetAlarmShortParticipation> {
    /**
     * Starts as an empty list, so getItemsList returns a non-null list when the JSON omits the
     * key.
     */
    @SerializedName("short_participations")
    public List<NetAlarmShortParticipation> items = new ArrayList<>();
    public NetTimestamps timestamps;

    @Override
    public List<NetAlarmShortParticipation> getItemsList() {
        return items;
    }
}
