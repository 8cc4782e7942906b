/*
 * Patch body with a list of raw Gson JsonObjects under "handlers", sharing the "external_service"
 * wrapper field name with NetExternalServicePatch. The constructor leaves the list null, so
 * callers must assign it before adding to it.
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;

import java.util.List;

public class NetExternalServiceTransducerPatch implements IEvaNetCreateObjectWrapper {

    @SerializedName("handlers")
    public List<JsonObject> handlers;

    public NetExternalServiceTransducerPatch() {

    }

    @Override
    public String getObjectWrapperFieldName() {
        return "external_service";
    }

}
