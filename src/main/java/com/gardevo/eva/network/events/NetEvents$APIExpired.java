package com.gardevo.eva.network.events;

/**
 * Declared abstract with no members, so it cannot be created directly and carries no data.
 */
public abstract class NetEvents$APIExpired extends EVABaseNetEvent {
}
