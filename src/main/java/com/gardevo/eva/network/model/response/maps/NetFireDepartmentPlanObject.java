/*
 * Envelope holding a single NetFireDepartmentPlan under the fire_department_plan key of the
 * response JSON.
 */
package com.gardevo.eva.network.model.response.maps;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetFireDepartmentPlanObject extends EvaNetBaseObject {

    @SerializedName("fire_department_plan")
    public NetFireDepartmentPlan fireDepartmentPlan;

}
