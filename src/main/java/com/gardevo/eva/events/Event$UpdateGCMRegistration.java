package com.gardevo.eva.events;

/**
 * No fields; no token or id travels with this event.
 */
public class Event$UpdateGCMRegistration extends EVABaseEvent {

    }
