/*
 * Decides what to do when a scheduled heartbeat timer fires, acting only if the heartbeat id in
 * the input data equals the application's current nonzero heartbeat notification id. Level 0 only
 * restarts the movement sensor service. Any other level posts a high-importance notification,
 * plays an alarm-usage ringtone under a 30-second partial wake lock and launches the heartbeat
 * activity. The ringtone and wake lock sit in static fields so stopPlaySound and releaseWakeLock
 * can silence an alarm without the worker instance, and onStopped uses them the same way.
 * getForegroundInfo supplies a separate, ongoing low-importance notification, with a generic
 * fallback if building it throws.
 */
package com.gardevo.eva.service.worker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.HeartbeatTimerActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.WorkManagerUtils;

public class HeartbeatTimerWorker extends Worker {
    public final String TAG = HeartbeatTimerWorker.class.getSimpleName();
    public final Context context;
    /**
     * Static so that a later run, or a caller of stopPlaySound, can reach and stop the sound
     * started by an earlier worker instance.
     */
    public static Ringtone ringtone;
    /**
     * Static for the same reason as the ringtone; set when an alarm sound starts and cleared by
     * releaseWakeLock.
     */
    public static PowerManager.WakeLock wakeLock;

    public HeartbeatTimerWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * Creates the foreground info, falling back to a generic notification via WorkManagerUtils on failure.
     */
    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        // Any exception from building the notification or channel is caught here, so WorkManager
        // still gets a ForegroundInfo under the same NOTIFICATION_ID.
        try {
            return createForegroundInfo();
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error creating foreground info, using fallback", e);
            // Fallback foreground info using WorkManagerUtils
            return WorkManagerUtils.createFallbackForegroundInfo(
                    getApplicationContext(),
                    NOTIFICATION_ID,
                    "heartbeat_fallback_channel",
                    "Heartbeat Service",
                    "EVAlarm",
                    "Heartbeat monitoring",
                    R.drawable.ic_launcher
            );
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // These defaults remain if reading the input throws. An id of 0 then fails the check
        // below, because a zero heartbeat notification id is rejected.
        int id = 0;
        int level = 0;
        try {
            id = getInputData().getInt("heartbeat_id", 0);
            level = getInputData().getInt("heartbeat_level", 0);
        } catch (NullPointerException e) {
            LogWrapper.e(TAG, "get heartbeat id", e);
        }

        // Work scheduled for an earlier heartbeat is ignored and returns failure with no side
        // effects. For example, id 7 proceeds while the current id is 7, but fails once the
        // current id is 9, or when it is 0.
        if (id == EVApplication.mInstance.getHeartbeatNotificationID()
                && EVApplication.mInstance.getHeartbeatNotificationID() != 0) {
            LogWrapper.e(TAG, "LEVEL = " + level);

            // Level 0 is silent and only restarts sensing when the heartbeat sensor is active.
            // Every nonzero level takes the alarm path below.
            if (level == 0) {
                if (EVApplication.mInstance.isHeartbeatSensorActive()) {
                    EVApplication.mInstance.startMovementSensorService();
                }
            } else {
                // Get NotificationManager
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Sound URI
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131820564");

                // Create AudioAttributes
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                // Create notification channel using WorkManagerUtils for consistency
                String channelName = context.getString(R.string.heartbeat_title);
                // Uses the class name as the channel id, with high importance and the alarm audio
                // attributes. This keeps it apart from the low-importance foreground channel
                // "13353" that createNotificationChannel sets up.
                WorkManagerUtils.createNotificationChannel(
                        context,
                        TAG, // channelId
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH,
                        null, // description
                        null, // sound (will use AudioAttributes)
                        null, // vibrationPattern
                        null, // lightColor
                        null, // lockScreenVisibility
                        null, // groupId
                        audioAttributes,
                        true, // enableLights
                        true  // enableVibration
                );

                // Create intent
                Intent notificationIntent = HeartbeatTimerActivity_.intent(context)
                        .fromPush(true)
                        .level(level)
                        .heartbeatID(id)
                        .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .get();

                // The notification goes on the TAG channel created above, and its badge number is
                // the unread alarm count read from the database.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, TAG)
                        .setContentTitle(context.getString(com.radaee.viewlib.R.string.app_name))
                        .setContentText(context.getString(R.string.heartbeat_push_confirmation))
                        .setNumber(EVApplication.mInstance.getDatabaseHelper().getUnreadAlarmsBadgeCount());

                notificationBuilder.setSmallIcon(R.drawable.heart_icon_blinking);
                // Blinks red, 500 ms on and 500 ms off.
                notificationBuilder.setLights(Color.RED, 500, 500);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setWhen(EVAUtils.getCurrentTime());

                EVApplication.mInstance.setupSoundForNotification(context, 1);

                // Play sound
                try {
                    // Any lock left by a previous alarm is released before the static field is
                    // overwritten, so its reference is never dropped while still held.
                    releaseWakeLock();
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EVAlarm:HeartbeatAlarmSound");
                        // With a 30000 ms timeout, the system frees the lock after 30 s even if
                        // stopPlaySound is never called.
                        wakeLock.acquire(30000); // Release after 30 seconds max
                    }
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "WakeLock acquire", e);
                }
                try {
                    // A ringtone still playing from an earlier run is stopped before its reference
                    // is replaced. Otherwise nothing would be left to stop it.
                    if (ringtone != null && ringtone.isPlaying()) {
                        try {
                            ringtone.stop();
                        } catch (Throwable e) {
                            LogWrapper.e(TAG, "StopPlayer", e);
                        }
                    }
                    ringtone = RingtoneManager.getRingtone(context, soundUri);
                    // USAGE_ALARM makes the sound play as an alarm rather than as a media or
                    // notification sound.
                    ringtone.setAudioAttributes(audioAttributes);
                    ringtone.play();
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "playsound", e);
                }
                try {
                    // Swaps in a custom layout with the alert heart icon. If setting it up throws,
                    // the builder keeps the standard title and text set above.
                    RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
                    contentView.setImageViewResource(R.id.image, R.drawable.heart_icon_alert);
                    contentView.setTextViewText(R.id.title, context.getString(com.radaee.viewlib.R.string.app_name));
                    contentView.setTextViewText(R.id.text, context.getString(R.string.heartbeat_push_confirmation));
                    notificationBuilder.setContent(contentView);
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "contentView", e);
                }

                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent intent;
                // From Android 12 (S), a PendingIntent must declare its mutability, so
                // FLAG_IMMUTABLE is added there. With request code 0 and FLAG_UPDATE_CURRENT, each
                // new alarm replaces the level and heartbeat id extras of the existing pending
                // intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    intent = PendingIntent.getActivity(context, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    intent = PendingIntent.getActivity(context, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }

                notificationBuilder.setContentIntent(intent);

                // If no NotificationManager is available, posting is skipped but the activity is
                // still started below.
                if (notificationManager != null) {
                    EVApplication.mInstance.dismissHeartbeatNotification(); // Clean up before creating new one
                    // The heartbeat id doubles as the notification id, so a repeat alarm for the
                    // same heartbeat replaces its notification.
                    notificationManager.notify(id, notificationBuilder.build());
                }
                // Start activity
                context.startActivity(notificationIntent);

            }

            // Returned for both level paths once the id matched.
            return Result.success();
        } else {
            return Result.failure();
        }

    }

    /**
     * Static so it can be called without a worker. The ringtone reference is cleared only when it
     * was playing, but the wake lock is released in every case.
     */
    public static void stopPlaySound() {
        try {
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
                ringtone = null;
            }
        } catch (Throwable e) {
            LogWrapper.e("HeartbeatTimerWorker", "StopPlayer", e);
        }
        releaseWakeLock();
    }

    public static void releaseWakeLock() {
        try {
            // isHeld is checked because a lock that already timed out after 30 s must not be
            // released again. The field is cleared either way.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        } catch (Throwable e) {
            LogWrapper.e("HeartbeatTimerWorker", "WakeLock release", e);
        }
    }

    /**
     * Runs when WorkManager stops or cancels this work, so an alarm sound does not outlive the
     * work.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        LogWrapper.w(TAG, "HeartbeatTimerWorker was stopped");
        // Cleanup sound if worker is stopped
        stopPlaySound();
    }

//region NOTIFICATION

    private static final String NOTIFICATION_CHANNEL_ID = "13353";
    /**
     * Used by both the normal and the fallback foreground notification; the alarm notification
     * uses the heartbeat id instead.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Creates the channel before building the notification, because on Android 8+ a notification
     * needs an existing channel. The result is an ongoing data-sync foreground notification.
     */
    @NonNull
    public final ForegroundInfo createForegroundInfo() {
        String title = context.getString(R.string.heartbeat_title);

        // Create notification channel using WorkManagerUtils
        createNotificationChannel();

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.heartbeat_info_confirm_now))
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true)
                .build();

        return new ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /**
     * Creates a Low priority notification channel for Heartbeat service using WorkManagerUtils.
     */
    public final void createNotificationChannel() {
        // This call sets up a low-importance channel with a description, no sound and lights off,
        // unlike the high-importance alarm channel in doWork.
        WorkManagerUtils.createNotificationChannel(
                getApplicationContext(),
                NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.heartbeat_title),
                NotificationManager.IMPORTANCE_LOW,
                context.getString(R.string.heartbeat_info_confirm_now),
                null, // sound
                null, // vibrationPattern
                null, // lightColor
                null, // lockScreenVisibility
                null, // groupId
                null, // audioAttributes
                false // enableLights
        );
    }
    //endregion

}
