package com.gardevo.eva.utils.files;

import java.io.File;

/**
 * This class holds the result of a download process
 */
public class DownloadResult {

    /**
     * Success of the operation
     */
    public boolean success;
    /**
     * Identifies if download was aborted
     */
    public boolean isAbort;
    /**
     * Identifies if the download is available
     */
    public boolean isAvailable;
    /**
     * The downloaded file
     */
    public File downloadedFile;

    /**
     * All flags start false and the file is null until a setter is called.
     */
    public DownloadResult() {
        // Nothing to do
    }

    /**
     * Only success is set; abort and availability stay false and the downloaded file stays null.
     */
    public DownloadResult(boolean success) {
        this.setSuccess(success);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isAbort() {
        return isAbort;
    }

    public void setAbort(boolean abort) {
        isAbort = abort;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public File getDownloadedFile() {
        return downloadedFile;
    }

    public void setDownloadedFile(File downloadedFile) {
        this.downloadedFile = downloadedFile;
    }
}
