/*
 * Handles an incoming push message off the main thread as foreground work. It copies a fixed set
 * of string keys from the WorkManager input data into a Bundle and passes that Bundle to the
 * messaging service's unpackPush. Any exception during processing returns retry, so WorkManager
 * runs the work again later. getForegroundInfo shows a minimal, silent, low-priority ongoing
 * notification, and falls back to a generic one if building it throws.
 */
package com.gardevo.eva.service.worker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.connectivity.fcm.EVAFirebaseMessagingService;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.WorkManagerUtils;

/**
 * Worker responsible for processing incoming push notifications in the background.
 */
public class PushProcessingWorker extends Worker {

    public static final String TAG = "PushProcessingWorker";
    /**
     * A fixed notification id, shared by the normal and fallback foreground notifications.
     */
    private static final int PUSH_NOTIFICATION_ID = 1337001;

    public PushProcessingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    @NonNull
    public ForegroundInfo getForegroundInfo() {
        // The fallback keeps the same notification id, so WorkManager always gets a ForegroundInfo
        // even if channel or resource setup throws.
        try {
            return createForegroundInfo();
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error creating foreground info, using fallback", e);
            // Fallback foreground info using WorkManagerUtils
            return WorkManagerUtils.createFallbackForegroundInfo(
                    getApplicationContext(),
                    PUSH_NOTIFICATION_ID,
                    "push_fallback_channel",
                    "Push Processing",
                    "EVAlarm",
                    "Processing push message",
                    R.drawable.ic_launcher
            );
        }
    }

    /**
     * Creates ForegroundInfo for this worker with a data sync foreground service type.
     */
    @NonNull
    private ForegroundInfo createForegroundInfo() {
        // The channel id is the app-name string resource, not a fixed constant. The same string is
        // used as the notification title.
        final String channelId = getApplicationContext().getString(com.radaee.viewlib.R.string.app_name);

        // Create notification channel using WorkManagerUtils
        WorkManagerUtils.createNotificationChannel(
                getApplicationContext(),
                channelId,
                "Push processing",
                NotificationManager.IMPORTANCE_LOW,
                "Processing incoming push message",
                null, // sound
                null, // vibrationPattern
                null, // lightColor
                null, // lockScreenVisibility
                null, // groupId
                null, // audioAttributes
                false // enableLights
        );

        // Create notification for foreground service
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getApplicationContext().getString(com.radaee.viewlib.R.string.app_name))
                .setOngoing(true)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();

        // Declared as a data-sync foreground service type.
        return new ForegroundInfo(PUSH_NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            LogWrapper.i(TAG, "Starting push processing work");

            // Each key is copied by name. A key missing from the input is stored as a null string,
            // and input keys not listed here are not passed on.
            Bundle pushData = new Bundle();
            pushData.putString("alarm_id", getInputData().getString("alarm_id"));
            pushData.putString("atomic_id", getInputData().getString("atomic_id"));
            pushData.putString("user_id", getInputData().getString("user_id"));
            pushData.putString("push_id", getInputData().getString("push_id"));
            pushData.putString("FROM", getInputData().getString("FROM"));
            pushData.putString("location_id", getInputData().getString("location_id"));
            pushData.putString("sound", getInputData().getString("sound"));
            pushData.putString("type", getInputData().getString("type"));
            pushData.putString("kind", getInputData().getString("kind"));
            pushData.putString("critical", getInputData().getString("critical"));
            pushData.putString("data", getInputData().getString("data"));

            // All handling of the push happens inside unpackPush, on this worker's background
            // thread.
            EVAFirebaseMessagingService.unpackPush(getApplicationContext(), pushData);

            LogWrapper.i(TAG, "Push processing work completed successfully");
            return Result.success();

        } catch (Exception e) {
            LogWrapper.e(TAG, "Error in push processing work", e);
            // Any exception leads to a retry under WorkManager's backoff, so unpackPush may run
            // more than once for the same push.
            return Result.retry();
        }
    }
}
