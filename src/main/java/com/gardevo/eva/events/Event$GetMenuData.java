package com.gardevo.eva.events;

/**
 * Abstract and empty with no base, so only subclasses can exist.
 */
public abstract class Event$GetMenuData {

    }
