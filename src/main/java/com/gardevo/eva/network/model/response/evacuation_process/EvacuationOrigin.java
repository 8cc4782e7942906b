/*
 * Gson-mapped origin of an evacuation record, read from id, kind and ext_id.
 */
package com.gardevo.eva.network.model.response.evacuation_process;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class EvacuationOrigin extends EvaNetBaseObject {
    @SerializedName("id")
    public String id;

    @SerializedName("kind")
    public String kind;

    @SerializedName("ext_id")
    public String extId;

    /**
     * Calls equals on kind, so it throws NullPointerException when the JSON carried no kind.
     */
    public boolean isKindUser() {
        return kind.equals("user");
    }
}
