package com.gardevo.eva.network;

import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.google.gson.Gson;

public abstract class GsonHolder {

    /**
     * One shared Gson with the web services' basic settings (unix-time dates), as the JSON it reads
     * was written with them; Gson instances are thread-safe, so sharing it works.
     */
    public static final Gson GSON = WebServicesFactory.getInstance().createBaseGson();
}
