package com.gardevo.eva.events;

public class Event$NewAlarm extends EVABaseEvent {
        /**
         * Flag stored as given; the constructor makes callers choose it explicitly.
         */
        public boolean isExternal;

        public Event$NewAlarm(boolean isExternal) {
            this.isExternal = isExternal;
        }
    }
