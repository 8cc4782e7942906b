package com.gardevo.eva.events;

/**
 * No fields and no base class; only the type itself is meaningful.
 */
public class Event$DoRelogin {
    }
