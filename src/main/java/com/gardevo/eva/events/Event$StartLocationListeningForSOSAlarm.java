package com.gardevo.eva.events;

/**
 * Extends the event base, unlike the intervention-alarm counterpart; no fields.
 */
public class Event$StartLocationListeningForSOSAlarm extends EVABaseEvent {

    }
