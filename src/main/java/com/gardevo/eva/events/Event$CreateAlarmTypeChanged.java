package com.gardevo.eva.events;

public class Event$CreateAlarmTypeChanged extends EVABaseEvent {
        /**
         * Carries no data; the explicit constructor adds nothing beyond the default one.
         */
        public Event$CreateAlarmTypeChanged() {
        }
    }
