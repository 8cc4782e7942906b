package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

public class Event$ScanResponse extends EVABaseNetEvent {
        public String id;
        public boolean isReport;
        public boolean autoScan;

        public Event$ScanResponse(String id, boolean existingReport, boolean autoScan) {
            this.id = id;
            // The parameter existingReport lands in field isReport; no other mapping happens.
            this.isReport = existingReport;
            this.autoScan = autoScan;
        }
    }
