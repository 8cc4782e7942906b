/*
 * Response wrapper for detailed maps: the maps array fills items, which getItemsList returns as
 * is, while timestamps is read separately by its field name.
 */
package com.gardevo.eva.network.model.response.maps;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;
import com.gardevo.eva.network.model.response.alarm.NetTimestamps;

import java.util.List;

public class NetFDDetailedMapsList extends EvaNetBaseListWrapper<NetFDDetailedMap> {
    public NetTimestamps timestamps;

    @SerializedName("maps")
    public List<NetFDDetailedMap> items;
    @Override
    public List<NetFDDetailedMap> getItemsList() {
        return items;
    }
}
