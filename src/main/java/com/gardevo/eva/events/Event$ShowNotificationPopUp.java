package com.gardevo.eva.events;

import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.network.events.EVABaseNetEvent;

public class Event$ShowNotificationPopUp extends EVABaseNetEvent {
        /**
         * Push record kept by reference; no null check happens here.
         */
        public DbPushNotification push;

        public Event$ShowNotificationPopUp(DbPushNotification push) {
            this.push = push;
        }
    }
