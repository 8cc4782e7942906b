package com.gardevo.eva.events;

/**
 * No fields; receiving this type is the whole message, nothing else travels.
 */
public class Event$DatabaseInitCompleted extends EVABaseEvent {

    }
