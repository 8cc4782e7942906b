package com.gardevo.eva.events;

/**
 * Empty subclass; only its type carries meaning, nothing else is passed along.
 */
public class Event$AutoLoginCompleted extends EVABaseEvent {

    }
