package com.gardevo.eva.events;

import com.gardevo.eva.controllers.DownloadProgressController;

public class Event$AbortMapsDownload extends EVABaseEvent{

        /**
         * Stored as given with no null check, so readers may see null.
         */
        public DownloadProgressController.DownloadStatus status;

        public Event$AbortMapsDownload(DownloadProgressController.DownloadStatus status) {
            this.status = status;
        }
    }
