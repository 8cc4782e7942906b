package com.gardevo.eva.events;

import com.telrinix.evalarm.prod.R;

public final class Event$NetworkSyncRunning extends Event$NetworkSyncStatusMessage {
        public Event$NetworkSyncRunning(CharSequence details) {
            // Icon id 0 makes toString(Context) skip the icon name entirely.
            super(0, R.string.alarm_list_sync, details);
        }
    }
