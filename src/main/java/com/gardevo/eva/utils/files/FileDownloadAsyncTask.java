/*
 * Runs one file download off the main thread and reports it through a status-bar notification, the
 * open download manager screen and an optional listener. doInBackground sets up the notification,
 * reads the shared progress counters from the application, calls download, then counts one more
 * step on success and pushes max and current to the notification and to DownloadManagerActivity if
 * one is open. download builds the temp attachments path, creates its folder and hands the URL and
 * target path to FileUtils.loadFile. onPostExecute clears the application's download-running state
 * unless the result is null or aborted, then passes the result to the listener.
 */
package com.gardevo.eva.utils.files;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.DownloadManagerActivity;
import com.gardevo.eva.activities.DownloadManagerActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.DownloadProgressController;
import com.gardevo.eva.interfaces.OnDownloadFinishedListener;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileDownloadAsyncTask extends AsyncTask<Void, Void, DownloadResult> {
    public static String TAG = FileDownloadAsyncTask.class.getSimpleName();

    public String mFileName;
    public String mDownloadURL;
    /**
     * Holds the caller's context weakly, and every use calls get() again instead of keeping a
     * strong copy.
     */
    public WeakReference mContextWeak;

    public OnDownloadFinishedListener downloadFinishedListener;

    public FileDownloadAsyncTask(Context context, String url, String name) {
        mContextWeak = new WeakReference(context);
        mDownloadURL = url;
        mFileName = name;
    }

    @Override
    public DownloadResult doInBackground(Void... params) {
        // The result starts out unsuccessful and not aborted, so if no notification manager is
        // available that failed result is returned unchanged.
        DownloadResult result = null;
        try {
            result = new DownloadResult();
            result.setSuccess(false);
            // The current time, cast to int, serves only as the PendingIntent request code; the
            // cast keeps the low 32 bits.
            int id = (int) EVAUtils.getCurrentTime();
            Intent downloadIntent = DownloadManagerActivity_.intent((Context) mContextWeak.get()).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP).get();

            NotificationManager notificationManager = (NotificationManager)
                    ((Context) mContextWeak.get()).getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                // Notification id 111 is used by this cancel, both notify calls and the final
                // cancel, so an earlier notification under that id is cleared first.
                notificationManager.cancel(111);

                // Channels exist only from API 26; this one uses TAG as its id, importance none
                // and no sound.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel elevenChannel = new NotificationChannel(TAG,
                            ((Context) mContextWeak.get()).getString(R.string.document_download_service), NotificationManager
                            .IMPORTANCE_NONE);
                    elevenChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(elevenChannel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(((Context) mContextWeak.get()),TAG);
                builder.setNumber(EVApplication.mInstance.getDatabaseHelper().getUnreadAlarmsBadgeCount());
                builder.setContentTitle(((Context) mContextWeak.get()).getString(R.string.download_process_start));
                builder.setSmallIcon(R.drawable.ic_launcher_transparent);

                // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
                // added only there.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setContentIntent(PendingIntent.getActivity((Context) mContextWeak.get(), id, downloadIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                } else {
                    builder.setContentIntent(PendingIntent.getActivity((Context) mContextWeak.get(), id, downloadIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
                }

                // Shows the progress
                DownloadProgressController progress = EVApplication.mInstance.getDownloadProgress();
                int max;
                int current;
                // Without a shared controller the defaults give a one-step bar, so a successful
                // download shows 1 of 1.
                if (progress != null) {
                    max = progress.maxValue;
                    current = progress.currentValue;
                } else {
                    max = 1;
                    current = 0;
                }

                result = download((Context) mContextWeak.get(), mDownloadURL, mFileName);
                if (result.isSuccess()) {
                    // Only the local count goes up; the controller's currentValue is not written
                    // here.
                    current++;
                }
                builder.setProgress(max, current, false);
                notificationManager.notify(111, builder.build());

                DownloadManagerActivity downloadActivity = DownloadManagerActivity.mInstance;
                if (null != downloadActivity) {
                    downloadActivity.updateProgress(max, current);
                }

                // When the download is finished, updates the notification
                builder.setContentText(((Context) mContextWeak.get()).getString(R.string.download_process_done))
                        // Removes the progress bar
                        .setProgress(0, 0, false);
                // The done text replaces the progress bar, and the cancel right after removes
                // notification 111.
                notificationManager.notify(111, builder.build());
                notificationManager.cancel(111);

                DownloadManagerActivity activity = DownloadManagerActivity.mInstance;
                if (null != activity) {
                    activity.downloadDone();
                }

                // A non-aborted result makes onPostExecute reset the application's progress and
                // running flag.
                result.setAbort(false);
            }
        } catch (Exception e) {
            // The returned result is whichever was last assigned: the initial failed one, or the
            // one from download.
            LogWrapper.e(TAG, "downloading file", e);
        }
        return result;
    }

    /**
     * A null context or missing storage permission gives an unsuccessful result without touching
     * the file system.
     */
    public DownloadResult download(final Context context, String downloadUrl, String fileName) {
        DownloadResult result = new DownloadResult();
        if (context == null) {
            result.setSuccess(false);
            return result;
        }

        if (!EVApplication.storageGranted()) {
            return new DownloadResult(false);
        }

        String filesTempLocation = EVAUtils.getFilesRootFolder(context) + context.getString(R.string.storage_path_temp_attachments);

        // create all folders if needed
        File folder = new File(filesTempLocation.substring(0, filesTempLocation.length() - 1));
        // The temp path is used as a prefix for fileName, so dropping its last character gives the
        // folder itself; the mkdirs result is not checked, so an existing folder is no error.
        folder.mkdirs();

        String filePath = filesTempLocation + fileName;

        result = FileUtils.loadFile(downloadUrl, filePath);
        return result;
    }

    @Override
    public void onPostExecute(DownloadResult result) {
        // A null or aborted result leaves the application's progress and running flag as they are,
        // but the listener still receives it.
        if (result != null && !result.isAbort()) {
            EVApplication.mInstance.resetDownloadProgress();
            EVApplication.mInstance.setDownloadRunning(false);
        }

        if(downloadFinishedListener != null) {
            downloadFinishedListener.OnFinish(result);
        }
    }

    public void setDownloadFinishedListener(OnDownloadFinishedListener listener) {
        this.downloadFinishedListener = listener;
    }
}
