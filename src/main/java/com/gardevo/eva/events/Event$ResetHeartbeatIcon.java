package com.gardevo.eva.events;

public class Event$ResetHeartbeatIcon extends EVABaseEvent {

        /**
         * Explicit empty constructor; the class carries no data beyond its type.
         */
        public Event$ResetHeartbeatIcon() {

        }
    }
