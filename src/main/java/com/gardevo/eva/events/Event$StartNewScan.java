package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

public class Event$StartNewScan extends EVABaseNetEvent {
        /**
         * Same two flags as the task info event; both may be true at once.
         */
        public boolean hasNFCTask;
        public boolean hasScanTask;

        public Event$StartNewScan(boolean hasNFCTask, boolean hasScanTask) {
            this.hasNFCTask = hasNFCTask;
            this.hasScanTask = hasScanTask;
        }
    }
