/*
 * Fire department plan record from JSON, with a grid size in rows and cols, a sort key, two flags,
 * and a count and last-update time for its detailed maps.
 */
package com.gardevo.eva.network.model.response.maps;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.Date;

public class NetFireDepartmentPlan extends EvaNetBaseObject {

    public String id;
    public String name;
    public String descr;
    public String password;

    @SerializedName("sort_key")
    public int sortKey;

    public int rows;
    public int cols;

    /* detailed maps fields */

    @SerializedName("maps_count")
    public int detailedMapsCount;

    @SerializedName("maps_last_updated_at")
    public Date detailedMapSync;

    @SerializedName("default")
    public boolean isDefault;

    @SerializedName("fdp_file_exists")
    public boolean isExisting;

    /**
     * Sets only id, map count and sync date; every other field keeps its Java default, so strings
     * are null, ints 0 and flags false.
     */
    public NetFireDepartmentPlan(String id, int count, Date date) {
        this.id = id;
        this.detailedMapsCount = count;
        this.detailedMapSync = date;
    }
}
