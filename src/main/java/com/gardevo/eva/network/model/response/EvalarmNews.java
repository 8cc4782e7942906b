/*
 * Gson model of one news entry: a numeric id, a message and one OS string, plus arrays of
 * namespaces, OS versions and user ids.
 */
package com.gardevo.eva.network.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EvalarmNews implements Serializable {
    @SerializedName("id")
    public int id;

    @SerializedName("message")
    public String message;

    @SerializedName("namespace")
    public String[] namespaces;

    @SerializedName("os")
    public String os;

    @SerializedName("os_version")
    public String[] osVersions;

    @SerializedName("user_id")
    public String[] userIds;

}
