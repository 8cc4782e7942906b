package com.gardevo.eva.events;

/**
 * No fields; only the type itself carries meaning here.
 */
public class Event$StartNewSOSAlarm extends EVABaseEvent {

    }
