/*
 * Response wrapper whose room_sectors array fills items; getItemsList returns that list in JSON
 * order and does not sort it by compareTo.
 */
package com.gardevo.eva.network.model.response.sectors;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetRoomSectorsList extends EvaNetBaseListWrapper<NetRoomSector> {
    @SerializedName("room_sectors")
    public List<NetRoomSector> items;

    @Override
    public List<NetRoomSector> getItemsList() {
        return items;
    }
}
