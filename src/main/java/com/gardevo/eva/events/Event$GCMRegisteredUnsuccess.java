package com.gardevo.eva.events;

/**
 * Failure variant; carries no error detail, only its type tells it apart.
 */
public class Event$GCMRegisteredUnsuccess extends EVABaseEvent {

    }
