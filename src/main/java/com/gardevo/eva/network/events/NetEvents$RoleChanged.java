package com.gardevo.eva.network.events;

/**
 * Has no fields; subscribers can react only to the event type.
 */
public class NetEvents$RoleChanged extends EVABaseNetEvent {
    public NetEvents$RoleChanged() {
        super();
    }
}
