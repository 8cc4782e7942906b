/*
 * Reads a date from a JSON number of seconds since the epoch, or from a string in the default
 * DateFormat. Writes a date back as whole seconds.
 */
package com.gardevo.eva.network.gson_de_serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class UnixDateJsonDeserializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Throws if the element is an object, array or null rather than a primitive.
        JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();

        if(jsonPrimitive.isNumber()) {
            // Seconds are converted to milliseconds, so 1500 becomes 1500000 ms.
            return new Date(jsonPrimitive.getAsLong() * 1000);
        } else if(jsonPrimitive.isString()) {

            try {
                return DateFormat.getInstance().parse(jsonPrimitive.getAsString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // An unparsable string or a boolean primitive gives null.
        return null;

    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {

        // Integer division drops the milliseconds, so 1999 ms is written as 1.
        return new JsonPrimitive(src.getTime()/1000);
    }

}
