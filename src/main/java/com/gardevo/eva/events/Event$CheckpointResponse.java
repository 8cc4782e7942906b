package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

public class Event$CheckpointResponse extends EVABaseNetEvent {
        public int type;
        public String code;
        public boolean autoScan;

        /**
         * Two-argument form sets autoScan to false, the same as passing false to the
         * three-argument form.
         */
        public Event$CheckpointResponse(int type, String code) {
            this.type = type;
            this.code = code;
            this.autoScan = false;
        }

        public Event$CheckpointResponse(int type, String code, boolean autoScan) {
            this.type = type;
            this.code = code;
            this.autoScan = autoScan;
        }
    }
