package com.gardevo.eva.events;

/**
 * Abstract with no members, so only a subclass can ever be instantiated.
 */
public abstract class Event$CreateAlarm {
    }
