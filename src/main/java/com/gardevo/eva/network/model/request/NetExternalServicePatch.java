/*
 * Patch body holding a Gson JsonObject under "regexps", with "external_service" as its wrapper
 * field name. The constructor creates the object empty so callers can add properties at once.
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;

public class NetExternalServicePatch implements IEvaNetCreateObjectWrapper {

    @SerializedName("regexps")
    public JsonObject regexps;

    public NetExternalServicePatch() {
        regexps = new JsonObject();
    }

    @Override
    public String getObjectWrapperFieldName() {
        return "external_service";
    }
}
