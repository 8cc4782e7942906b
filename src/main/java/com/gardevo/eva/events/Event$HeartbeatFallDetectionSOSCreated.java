package com.gardevo.eva.events;

/**
 * Separate from the plain SOS variant; only the type distinguishes the two.
 */
public class Event$HeartbeatFallDetectionSOSCreated extends EVABaseEvent {

    }
