/*
 * Parses a JSON string into a list of news entries read from the "events" key.
 */
package com.gardevo.eva.network.model.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EvalarmNewsResponse implements Serializable {
    @SerializedName("events")
    public List<EvalarmNews> news;

    /**
     * Any Throwable raised while parsing is printed and turned into a null result, so callers must
     * check for null rather than catch exceptions.
     */
    public static EvalarmNewsResponse fromJson(String response) {
        try {
            return new Gson().fromJson(response, EvalarmNewsResponse.class);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}
