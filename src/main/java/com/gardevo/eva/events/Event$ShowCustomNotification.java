package com.gardevo.eva.events;

import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbPushNotification;

public final class Event$ShowCustomNotification extends EVABaseResponse {
        public DbAlarm alarm;
        public DbPushNotification push;

        /**
         * Argument order is push then alarm, the reverse of the field order.
         */
        public Event$ShowCustomNotification(DbPushNotification push, DbAlarm mAlarm) {
            this.alarm = mAlarm;
            this.push = push;
        }
    }
