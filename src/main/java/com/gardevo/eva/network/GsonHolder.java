package com.gardevo.eva.network;

import com.google.gson.Gson;

public abstract class GsonHolder {

    /**
     * One shared Gson with the app's base settings (unix dates, I18n strings), as the JSON it reads
     * back was written with; Gson instances are thread-safe, so sharing it works.
     */
    public static final Gson GSON = com.gardevo.eva.network.webservices.WebServicesFactory.getInstance().createBaseGson();
}
