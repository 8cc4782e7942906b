/*
 * Gson model of one server entry: a host string and a double weight, read from host and weight.
 */
package com.gardevo.eva.network.model.response;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetServer extends EvaNetBaseObject {
    @SerializedName("host")
    public String host;
    @SerializedName("weight")
    public double weight;
}
