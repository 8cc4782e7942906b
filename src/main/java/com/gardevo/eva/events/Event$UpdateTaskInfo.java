package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

public class Event$UpdateTaskInfo extends EVABaseNetEvent{

        /**
         * Same two flags as StartNewScan; both, either or neither may be set.
         */
        public boolean hasNFCTask;
        public boolean hasScanTask;

        public Event$UpdateTaskInfo(boolean hasNFCTask, boolean hasScanTask) {
            this.hasNFCTask = hasNFCTask;
            this.hasScanTask = hasScanTask;
        }
    }
