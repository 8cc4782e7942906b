package com.gardevo.eva.events;

/**
 * No fields; no reason is carried, only the type is passed along.
 */
public class Event$ForbiddenToCreateAlarm extends EVABaseEvent {
    }
