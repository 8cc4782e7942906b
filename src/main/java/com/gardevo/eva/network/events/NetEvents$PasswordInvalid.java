package com.gardevo.eva.network.events;

/**
 * Data-free event; the class itself is the whole message.
 */
public class NetEvents$PasswordInvalid extends EVABaseNetEvent {
    public NetEvents$PasswordInvalid() {
        super();
    }
}
