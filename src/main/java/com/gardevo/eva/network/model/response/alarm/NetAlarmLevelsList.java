/*
 * Wraps the alarm_levels array of NetAlarmLevel items.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetAlarmLevelsList extends EvaNetBaseListWrapper<NetAlarmLevel> {
    @SerializedName("alarm_levels")
    public List<NetAlarmLevel> items;

    /**
     * Returns the field itself, which is null when alarm_levels is absent.
     */
    @Override
    public List<NetAlarmLevel> getItemsList() {
        return items;
    }
}
