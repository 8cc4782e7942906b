package com.gardevo.eva.events;

public class Event$ClearUserData extends EVABaseEvent{
        public boolean relogin;

        /**
         * No-argument form sets relogin false; the boolean form lets callers set it.
         */
        public Event$ClearUserData(){this.relogin = false;}
        public Event$ClearUserData(boolean relogin){this.relogin = relogin;}
    }
