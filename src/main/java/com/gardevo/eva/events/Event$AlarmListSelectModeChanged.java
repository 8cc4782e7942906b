package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

public class Event$AlarmListSelectModeChanged extends EVABaseNetEvent{
        /**
         * Flag for the alarm list's selection mode after the change.
         */
        public boolean mode;

        public Event$AlarmListSelectModeChanged(boolean mode){
            this.mode = mode;
        }
    }
