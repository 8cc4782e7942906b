package com.gardevo.eva.network.events;

/**
 * Fields are stored as given, with no null or empty checks.
 */
public class NetEvents$CreateCustomEvent extends EVABaseNetEvent {
    public String title;
    public String code;
    public String event;

    public NetEvents$CreateCustomEvent(String title, String code, String event) {
        super();
        this.title = title;
        this.code = code;
        this.event = event;
    }
}
