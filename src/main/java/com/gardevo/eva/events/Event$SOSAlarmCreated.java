package com.gardevo.eva.events;

/**
 * No fields; the heartbeat SOS variants are separate types, not flags.
 */
public class Event$SOSAlarmCreated extends EVABaseEvent {

    }
