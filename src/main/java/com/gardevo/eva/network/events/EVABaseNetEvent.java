/*
 * Abstract class with no members, usable only as a common supertype.
 */
package com.gardevo.eva.network.events;

public abstract class EVABaseNetEvent {
}
