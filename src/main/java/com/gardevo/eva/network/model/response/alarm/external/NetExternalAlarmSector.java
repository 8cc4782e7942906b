/*
 * Extends an alarm sector with its list of room sectors and orders instances by sortKey, then by
 * name.
 */
package com.gardevo.eva.network.model.response.alarm.external;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSector;
import com.gardevo.eva.network.model.response.sectors.NetRoomSector;

import java.util.List;

public class NetExternalAlarmSector extends NetAlarmSector implements Comparable<NetExternalAlarmSector>
{
    // --------------------
    // Public  fields
    // --------------------
    @SerializedName("room_sectors")
    public List<NetRoomSector> roomSectorList;

    @Override
    public int compareTo( NetExternalAlarmSector obj )
    {
        // A lower sortKey sorts first: keys 2 and 5 give -3, so the first comes before the second.
        // Equal keys fall back to comparing names.
        int res = sortKey - obj.sortKey;
        return ( res == 0 ) ? name.compareTo(obj.name) : res;
    }
}
