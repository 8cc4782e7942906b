package com.gardevo.eva.events;

/**
 * No fields; the fall-detection variant is a distinct type, not a flag.
 */
public class Event$HeartbeatSOSCreated extends EVABaseEvent {

    }
