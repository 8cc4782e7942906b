package com.gardevo.eva.events;

import com.telrinix.evalarm.prod.R;

public final class Event$NetworkSyncFailed extends Event$NetworkSyncStatusMessage {
        /**
         * Error text kept as a String, not the exception itself; final, set once here.
         */
        public final String errorException;

        public Event$NetworkSyncFailed(CharSequence details, String errorException) {
            super(R.drawable.failed_icon, R.string.alarm_list_sync_failed, details);
            this.errorException = errorException;
        }
    }
