/*
 * Response wrapper for fire department plans: the fire_department_plans array fills items, which
 * getItemsList returns, beside a timestamps object.
 */
package com.gardevo.eva.network.model.response.maps;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;
import com.gardevo.eva.network.model.response.alarm.NetTimestamps;

import java.util.List;

public class NetFireDepartmentPlanList extends EvaNetBaseListWrapper<NetFireDepartmentPlan> {

    public NetTimestamps timestamps;

    @SerializedName("fire_department_plans")
    public List<NetFireDepartmentPlan> items;

    @Override
    public List<NetFireDepartmentPlan> getItemsList() {
        // Returns the field itself, so it is null when the key was absent.
        return items;
    }

}
