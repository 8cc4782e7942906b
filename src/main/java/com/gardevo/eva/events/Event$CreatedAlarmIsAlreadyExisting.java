package com.gardevo.eva.events;

/**
 * Marker type with no fields; its class alone identifies the situation.
 */
public class Event$CreatedAlarmIsAlreadyExisting extends EVABaseEvent {
    }
