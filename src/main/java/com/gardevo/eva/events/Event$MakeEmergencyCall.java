package com.gardevo.eva.events;

/**
 * No fields; no number is carried, only the type itself is passed.
 */
public class Event$MakeEmergencyCall extends EVABaseEvent {

    }
