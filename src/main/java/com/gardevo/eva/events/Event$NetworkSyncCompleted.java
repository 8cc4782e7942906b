package com.gardevo.eva.events;

import com.telrinix.evalarm.prod.R;

public final class Event$NetworkSyncCompleted extends Event$NetworkSyncStatusMessage {
        /**
         * Fixes the success icon and finished title; only details vary per instance.
         */
        public Event$NetworkSyncCompleted(CharSequence details) {
            super(R.drawable.success_icon, R.string.alarm_list_sync_finished, details);
        }
    }
