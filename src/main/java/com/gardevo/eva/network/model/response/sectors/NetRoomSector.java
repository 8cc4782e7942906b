/*
 * Room sector record read from JSON, tied to an alarm sector by an id string, with a natural
 * ordering by sort key and then name. getObjectWrapperFieldName returns room_sector for the
 * IEvaNetCreateObjectWrapper contract.
 */
package com.gardevo.eva.network.model.response.sectors;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.gardevo.eva.network.model.response.maps.NetMapPositions;

import java.io.Serializable;
import java.util.List;

public class NetRoomSector extends EvaNetBaseObject implements IEvaNetCreateObjectWrapper, Comparable<NetRoomSector>, Serializable {
    public String id;

    /**
     * Declared as Object, so Gson fills it with a generic map, list or number.
     */
    @SerializedName("coordinates")
    public Object coordinates;

    @SerializedName("sort_key")
    public int sortKey;

    public String name;

    @SerializedName("descr")
    public String description;

    public String floor;

    @SerializedName("sector_number")
    public String sectorNumber;

    @SerializedName("alarm_sector")
    public String alarmSectorId;

    public List<NetMapPositions> positions;

    @Override
    public String toString() {
        return "RoomSector{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", sortKey=" + sortKey +
                ", floor='" + floor + '\'' +
                ", sectorNumber='" + sectorNumber + '\'' +
                ", alarmSectorId='" + alarmSectorId + '\'' +
                ", updatedAt=" + updatedAt +
                '}';
    }

    @Override
    public String getObjectWrapperFieldName() {
        return "room_sector";
    }

    /**
     * Orders by sortKey ascending, then by name; for example, keys 2 and 5 give -3, and equal keys
     * fall through to a String comparison of the names.
     */
    @Override
    public int compareTo(NetRoomSector another) {
        int diff = sortKey - another.sortKey;
        if (diff != 0) {
            return diff;
        }
        // Reached only on tied sort keys; a null name on either side then throws
        // NullPointerException.
        return name.compareTo(another.name);
    }
}
