/*
 * Gson-mapped sector of an evacuation record, read from the JSON keys id and kind, with no
 * behaviour of its own.
 */
package com.gardevo.eva.network.model.response.evacuation_process;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class EvacuationSector extends EvaNetBaseObject {
    @SerializedName("id")
    public String id;

    @SerializedName("kind")
    public String kind;
}
