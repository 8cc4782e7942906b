package com.gardevo.eva.events;

import com.gardevo.eva.database.model.DbAlarm;

import java.util.Date;

public class Event$AlarmReadConfirmationEvent extends EVABaseEvent {
        public DbAlarm dbAlarm;
        /**
         * The Date reference is stored, not copied, so caller mutations show through.
         */
        public Date readAt;

        public Event$AlarmReadConfirmationEvent(DbAlarm mAlarm, Date readAt) {
            this.dbAlarm = mAlarm;
            this.readAt = readAt;
        }
    }
