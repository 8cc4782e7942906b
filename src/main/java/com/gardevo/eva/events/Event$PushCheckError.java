package com.gardevo.eva.events;

/**
 * No fields and no base class; the success variant carries a type.
 */
public class Event$PushCheckError {

    }
