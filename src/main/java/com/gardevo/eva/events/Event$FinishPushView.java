package com.gardevo.eva.events;

/**
 * No fields; the type alone carries the signal to whoever receives it.
 */
public class Event$FinishPushView extends EVABaseEvent {

    }
