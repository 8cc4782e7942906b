/*
 * Extends a building sector with its external alarm sectors, each of which holds room sectors,
 * forming a building-to-room tree. Buildings sort by sortKey, then by name.
 */
package com.gardevo.eva.network.model.response.alarm.external;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSector;

import java.util.List;

public class NetExternalSectorsTree extends NetBuildingSector implements Comparable<NetExternalSectorsTree>
{
    // ---------------------------
    // Public fields
    // ---------------------------
    @SerializedName("alarm_sectors")
    public List<NetExternalAlarmSector> alarmSectorList;

    @Override
    public int compareTo( NetExternalSectorsTree obj )
    {
        // Follows the same rule as NetExternalAlarmSector: ascending sortKey, with ties broken by
        // name.
        int res = sortKey - obj.sortKey;
        return ( res == 0 ) ? name.compareTo(obj.name) : res;
    }
}
