package com.gardevo.eva.events;

/**
 * No fields; its type alone carries the signal, nothing else travels.
 */
public class Event$HeartbeatStopped extends EVABaseEvent {

    }
