package com.gardevo.eva.events;

/**
 * Holds no fields; the class type alone tells it apart from others.
 */
public class Event$AbortAlarm {
        public Event$AbortAlarm() {

        }
    }
