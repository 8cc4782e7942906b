package com.gardevo.eva.events;

/**
 * Extends the event base, matching its start counterpart; no fields.
 */
public class Event$StopLocationListeningForSOSAlarm extends EVABaseEvent {

    }
