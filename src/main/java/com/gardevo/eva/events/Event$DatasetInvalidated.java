package com.gardevo.eva.events;

/**
 * Abstract and empty, so it can only be created through a subclass.
 */
public abstract class Event$DatasetInvalidated extends EVABaseEvent {

    }
