package com.gardevo.eva.network.events;

public class NetEvents$ChangeTasServer extends EVABaseNetEvent {

    // Contains the new TAS server url, built as https://<host>/api/v1
    public String newTas;

    public NetEvents$ChangeTasServer(String newTas) {
        this.newTas = "https://" + newTas + "/api/v1";
    }
}
