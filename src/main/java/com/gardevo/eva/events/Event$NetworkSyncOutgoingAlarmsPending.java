package com.gardevo.eva.events;

import com.telrinix.evalarm.prod.R;

public final class Event$NetworkSyncOutgoingAlarmsPending extends Event$NetworkSyncStatusMessage {
        /**
         * Fixes the reload icon and pending title; only details vary per instance.
         */
        public Event$NetworkSyncOutgoingAlarmsPending(CharSequence details) {
            super(R.drawable.reload_icon, R.string.alarm_list_sync_outgoing_pending, details);
        }
    }
