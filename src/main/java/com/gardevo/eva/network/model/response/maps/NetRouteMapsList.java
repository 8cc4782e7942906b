/*
 * Response wrapper for route maps: the route_maps array fills items, which getItemsList returns as
 * is, with a timestamps object alongside.
 */
package com.gardevo.eva.network.model.response.maps;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;
import com.gardevo.eva.network.model.response.alarm.NetTimestamps;

import java.util.List;

public class NetRouteMapsList extends EvaNetBaseListWrapper<NetRoutMap> {

    public NetTimestamps timestamps;

    @SerializedName("route_maps")
    public List<NetRoutMap> items;

    @Override
    public List<NetRoutMap> getItemsList() {
        return items;
    }
}
