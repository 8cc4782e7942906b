/*
 * Visitor check-in carrying a building sector id under "building_sector" and a
 * NetVisitor.PlannedEndTime under "planned_end_time", plus the base object's fields.
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.gardevo.eva.network.model.response.user.NetVisitor;

import java.io.Serializable;

public class NetVisitorCheckIn extends EvaNetBaseObject implements IEvaNetCreateObjectWrapper, Serializable {

    /**
     * getSimpleName yields "NetVisitorCheckIn".
     */
    public static final String TAG = NetVisitorCheckIn.class.getSimpleName();

    @SerializedName("building_sector")
    public String buildingId;

    @SerializedName("planned_end_time")
    public NetVisitor.PlannedEndTime planedEndTime;

    @Override
    public String getObjectWrapperFieldName() {
        return "";
    }
}
