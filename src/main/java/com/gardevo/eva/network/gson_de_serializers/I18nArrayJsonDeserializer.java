/*
 * Converts I18nArray to and from a JSON object that maps each language code to an array of
 * strings, such as {"en":["a","b"],"de":["c"]}. Input that is not an object gives an empty
 * I18nArray rather than an error.
 */
package com.gardevo.eva.network.gson_de_serializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.gardevo.eva.network.model.i18n.I18nArray;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class I18nArrayJsonDeserializer implements JsonDeserializer<I18nArray>, JsonSerializer<I18nArray> {

    @Override
    public I18nArray deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        I18nArray strings = new I18nArray();
        if (json.isJsonObject()) {
            JsonObject languages = json.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry :languages.entrySet()) {
                try {

                    JsonArray jsonArray = entry.getValue().getAsJsonArray();

                    for (JsonElement element : jsonArray) {
                        // Each element is passed to its own put call under the same language code,
                        // so {"en":["a","b"]} makes two calls.
                        strings.put(entry.getKey(), element.getAsString());
                    }
                } catch (IllegalStateException e) {
                    // getAsJsonArray throws IllegalStateException when a language maps to a
                    // non-array value. The exception is printed, that language is skipped, and the
                    // remaining languages are still read.
                    e.printStackTrace();
                }

            }
        }
        return strings;
    }

    @Override
    public JsonElement serialize(I18nArray src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject test = new JsonObject();

        for (String key : (Set<String>) src.getLanguageCodes()) {
            JsonArray jArr = new JsonArray();

            // Each string becomes one primitive, in the list's order.
            for (String str : (List<String>) src.get(key)) {
                jArr.add(new JsonPrimitive(str));
            }
            test.add(key, jArr);
        }

        return test;
    }
}
