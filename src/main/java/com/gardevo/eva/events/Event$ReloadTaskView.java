package com.gardevo.eva.events;

/**
 * No fields and no base class; only the type carries meaning.
 */
public class Event$ReloadTaskView {
    }
