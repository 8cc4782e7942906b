package com.gardevo.eva.events;

import com.gardevo.eva.database.model.DbHeartbeat;

public class Event$ConfirmHeartbeatMovementInBackground extends EVABaseEvent {
        /**
         * Heartbeat record passed by reference, not copied; may be null, unchecked.
         */
        public DbHeartbeat mHeartBeat;

        public Event$ConfirmHeartbeatMovementInBackground(DbHeartbeat mHeartBeat) {
            this.mHeartBeat = mHeartBeat;
        }
    }
