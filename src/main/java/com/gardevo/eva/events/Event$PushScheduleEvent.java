package com.gardevo.eva.events;

import com.gardevo.eva.network.model.request.NetSetPushSchedule;

public class Event$PushScheduleEvent extends EVABaseEvent {

        /**
         * Schedule request object passed by reference, not copied; may be null.
         */
        public NetSetPushSchedule pushSchedule;

        public Event$PushScheduleEvent(NetSetPushSchedule pushSchedule) {
            this.pushSchedule = pushSchedule;
        }
    }
