package com.gardevo.eva.events;

/**
 * Paired with the unsuccessful variant; neither carries details beyond its type.
 */
public class Event$GCMRegisteredSuccess extends EVABaseEvent {

    }
