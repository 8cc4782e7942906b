/*
 * Building sector record read from JSON, carrying display data, a short key, a reference to a fire
 * department plan and map grid positions. getObjectWrapperFieldName returns building_sector for
 * the IEvaNetCreateObjectWrapper contract.
 */
package com.gardevo.eva.network.model.response.sectors;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.gardevo.eva.network.model.response.maps.NetMapPositions;

import java.io.Serializable;
import java.util.List;

public class NetBuildingSector extends EvaNetBaseObject implements IEvaNetCreateObjectWrapper, Serializable {
    public String id;

    /**
     * Declared as Object, so Gson builds a generic map, list or number from the JSON that arrives.
     */
    @SerializedName("coordinates")
    public Object coordinates;

    @SerializedName("sort_key")
    public int sortKey;

    public String name;

    @SerializedName("descr")
    public String description;

    @SerializedName("short_key")
    public String shortKey;

    /**
     * Holds the fire_department_plan value as a plain string, not as a nested
     * NetFireDepartmentPlan object.
     */
    @SerializedName("fire_department_plan")
    public String fdpID;

    public List<NetMapPositions> positions;

    /**
     * Leaves out coordinates, fdpID and positions; updatedAt comes from a supertype.
     */
    @Override
    public String toString() {
        return "BuildingSector{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", sortKey=" + sortKey +
                ", shortKey='" + shortKey + '\'' +
                ", updatedAt=" + updatedAt +
                '}';
    }

    @Override
    public String getObjectWrapperFieldName() {
        return "building_sector";
    }
}
