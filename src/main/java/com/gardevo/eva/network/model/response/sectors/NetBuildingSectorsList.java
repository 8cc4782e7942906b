/*
 * Response wrapper whose building_sectors array fills items; getItemsList returns that same list,
 * or null when the key was missing.
 */
package com.gardevo.eva.network.model.response.sectors;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetBuildingSectorsList extends EvaNetBaseListWrapper<NetBuildingSector> {
    @SerializedName("building_sectors")
    public List<NetBuildingSector> items;

    @Override
    public List<NetBuildingSector> getItemsList() {
        return items;
    }
}
