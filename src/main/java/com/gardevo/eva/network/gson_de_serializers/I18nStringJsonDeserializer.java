/*
 * Converts I18nString to and from a flat JSON object that maps each language code to a single
 * string, such as {"en":"Hi","de":"Hallo"}. Input that is not an object gives an empty I18nString.
 */
package com.gardevo.eva.network.gson_de_serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.gardevo.eva.network.model.i18n.I18nString;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

public class I18nStringJsonDeserializer implements JsonDeserializer<I18nString>, JsonSerializer<I18nString> {

    @Override
    public I18nString deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        I18nString strings = new I18nString();
        if (json.isJsonObject()) {
            JsonObject languages = json.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry :languages.entrySet()) {
                    // A value such as a nested object makes getAsString throw. Nothing catches it
                    // here, so one bad entry fails the whole deserialization.
                    strings.put(entry.getKey(), entry.getValue().getAsString());

            }
        }
        return strings;
    }

    @Override
    public JsonElement serialize(I18nString src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject test = new JsonObject();

        for (String key : (Set<String>) src.getLanguageCodes()) {
            // Each language code becomes one string property in the output object.
            test.add(key, new JsonPrimitive((String) src.get(key)));
        }

        return test;
    }
}
