/*
 * Serializes an object nested under a single field whose name the object itself supplies, giving
 * {"name": {...fields...}}.
 */
package com.gardevo.eva.network.gson_de_serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.gardevo.eva.network.webservices.WebServicesFactory;

import java.lang.reflect.Type;

public class ObjectWrapperSerializer<T extends IEvaNetCreateObjectWrapper> implements JsonSerializer<T> {

    @Override
    public JsonElement serialize(final T src, final Type typeOfSrc, final JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        // Calling context.serialize with the same type would call this serializer again. The inner
        // tree is therefore built with a separate base Gson.
        jsonObject.add(src.getObjectWrapperFieldName(), WebServicesFactory.getBaseGson().toJsonTree(src, typeOfSrc));
        return jsonObject;
    }
}
