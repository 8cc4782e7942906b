/*
 * Gson model of one user group, with the JSON keys users_count and descr mapped onto usersCount
 * and description.
 */
package com.gardevo.eva.network.model.response.user;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetGroup extends EvaNetBaseObject {

    public String id;
    public String name;
    public boolean shared;

    @SerializedName("users_count")
    public int usersCount;

    @SerializedName("descr")
    public String description;
}
