package com.gardevo.eva.events;

import com.gardevo.eva.database.model.DbAlarm;

import java.util.List;

public class Event$CheckMyLocation extends EVABaseEvent {

        /**
         * Alarm list kept by reference; may be null or empty, nothing checks it.
         */
        public List<DbAlarm> alarmList;

        public Event$CheckMyLocation(List<DbAlarm> alarmList) {
            this.alarmList = alarmList;
        }
    }
