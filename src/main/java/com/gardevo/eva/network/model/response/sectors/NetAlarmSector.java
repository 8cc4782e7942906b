/*
 * Alarm sector record read from JSON, linked to its building sector by an id string and carrying
 * map grid positions. getObjectWrapperFieldName returns alarm_sector for the
 * IEvaNetCreateObjectWrapper contract, and toString gives a short debugging text.
 */
package com.gardevo.eva.network.model.response.sectors;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.gardevo.eva.network.model.response.maps.NetMapPositions;

import java.io.Serializable;
import java.util.List;

public class NetAlarmSector extends EvaNetBaseObject implements IEvaNetCreateObjectWrapper, Serializable {

    public String id;

    /**
     * Declared as Object, so Gson fills it with a generic map, list, string or number, depending
     * on the JSON shape that arrives.
     */
    @SerializedName("coordinates")
    public Object coordinates;

    @SerializedName("sort_key")
    public int sortKey;

    public String name;

    @SerializedName("descr")
    public String description;

    public String floor;

    @SerializedName("building_sector")
    public String buildingSectorId;

    public List<NetMapPositions> positions;

    /**
     * Leaves out coordinates, sortKey and positions; updatedAt is not declared here but comes from
     * a supertype.
     */
    @Override
    public String toString() {
        return "AlarmSector{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", floor='" + floor + '\'' +
                ", buildingSectorId='" + buildingSectorId + '\'' +
                ", updatedAt=" + updatedAt +
                '}';
    }

    @Override
    public String getObjectWrapperFieldName() {
        return "alarm_sector";
    }
}
