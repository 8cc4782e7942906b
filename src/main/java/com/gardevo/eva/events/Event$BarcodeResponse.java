package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

public class Event$BarcodeResponse extends EVABaseNetEvent {
        /**
         * Scanned id stored as received; no null or format check happens here.
         */
        public String id;

        public Event$BarcodeResponse(String id) {
            this.id = id;
        }
    }
