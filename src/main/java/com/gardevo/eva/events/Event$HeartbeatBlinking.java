package com.gardevo.eva.events;

public class Event$HeartbeatBlinking extends EVABaseEvent {
        /**
         * The flag is stored as given; no default, callers must choose it.
         */
        public boolean letBlink;
        public Event$HeartbeatBlinking(boolean letBlink){
            this.letBlink = letBlink;
        }

    }
