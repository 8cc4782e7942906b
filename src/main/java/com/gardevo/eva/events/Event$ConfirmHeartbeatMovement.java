package com.gardevo.eva.events;

public class Event$ConfirmHeartbeatMovement extends EVABaseEvent {
        /**
         * Explicit empty constructor; the event carries no data beyond its type.
         */
        public Event$ConfirmHeartbeatMovement(){}
    }
