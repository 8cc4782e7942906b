package com.gardevo.eva.network.events;

/**
 * Final and field-less, so only its type matters to receivers.
 */
public final class NetEvents$RequestAutoReLogin extends EVABaseNetEvent {
}
