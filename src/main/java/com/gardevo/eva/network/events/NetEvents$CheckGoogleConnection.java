package com.gardevo.eva.network.events;

/**
 * Carries no data; the event type alone signals the request.
 */
public class NetEvents$CheckGoogleConnection extends EVABaseNetEvent {
    public NetEvents$CheckGoogleConnection() {
        super();
    }
}
