package com.gardevo.eva.events;

/**
 * No fields; the abort counterpart is a separate type.
 */
public class Event$StopAlarm extends EVABaseEvent {

    }
