/*
 * One person's evacuation entry as Gson maps it from JSON, nesting an EvacuationOrigin and an
 * EvacuationSector beside name, department, position and status data.
 */
package com.gardevo.eva.network.model.response.evacuation_process;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.Date;

public class NetEvacuation extends EvaNetBaseObject {
    @SerializedName("id")
    public String id;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("origin")
    public EvacuationOrigin origin;

    @SerializedName("sector")
    public EvacuationSector sector;

    /**
     * Without SerializedName, Gson matches the JSON key by the field name itself, department, and
     * likewise position below.
     */
    public String department;

    public String position;

    /**
     * Numeric code from the status key; nothing here interprets its values.
     */
    @SerializedName("status")
    public int evacuationStatus;

    @SerializedName("evacuated_at")
    public Date evacuatedAt;

    @SerializedName("evacuated_by")
    public String evacuatedBy;
}
