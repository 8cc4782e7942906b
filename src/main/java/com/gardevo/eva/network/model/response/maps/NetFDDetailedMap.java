/*
 * Detailed map entry read from JSON; fire_department_plan arrives as a plain string, and positions
 * lists NetMapPositions row and column pairs.
 */
package com.gardevo.eva.network.model.response.maps;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.List;

public class NetFDDetailedMap extends EvaNetBaseObject {
    public String id;
    public String name;
    public String floor;
    public String password;

    @SerializedName("fire_department_plan")
    public String fireDepartmentPlan;

    public List<NetMapPositions> positions;
}
