/*
 * Mutable holder for a download's progress: current and maximum counts plus a run state (running,
 * paused manually or automatically, done, aborted).
 */
package com.gardevo.eva.controllers;

public class DownloadProgressController {

    public int currentValue;
    public int maxValue;
    public DownloadStatus status;

    public DownloadProgressController(int currentValue, int maxValue, DownloadStatus status) {
        this.currentValue = currentValue;
        this.maxValue = maxValue;
        this.status = status;
    }

    public enum DownloadStatus {
        RUN,
        PAUSE_MANUEL,
        PAUSE_AUTO,
        DONE,
        ABORT
    }

}
