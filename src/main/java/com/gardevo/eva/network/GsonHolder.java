package com.gardevo.eva.network;

import com.google.gson.Gson;

public abstract class GsonHolder {

    /**
     * One shared Gson with default settings; Gson instances are thread-safe, so sharing it works.
     */
    public static final Gson GSON = new Gson();
}
