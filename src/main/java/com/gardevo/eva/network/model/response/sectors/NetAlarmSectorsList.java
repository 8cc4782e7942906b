/*
 * Response wrapper whose alarm_sectors array fills items; getItemsList returns that same list, or
 * null when the key was missing.
 */
package com.gardevo.eva.network.model.response.sectors;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetAlarmSectorsList extends EvaNetBaseListWrapper<NetAlarmSector> {
    @SerializedName("alarm_sectors")
    public List<NetAlarmSector> items;

    @Override
    public List<NetAlarmSector> getItemsList() {
        return items;
    }
}
