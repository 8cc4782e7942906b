/*
 * Handles heartbeat timer broadcasts. A level of 0, which includes an intent without extras, stops
 * a running heartbeat. Any other level posts a high-importance notification, replaces the static
 * ringtone with the bundled heartbeat sound, and starts the heartbeat activity in alert mode with
 * the level and id. stopRingtone works on the same static ringtone, so other code can silence the
 * alarm.
 */
package com.gardevo.eva.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.HeartbeatTimerActivity_;
import com.gardevo.eva.application.EVApplication;

import utils.Logger;
import utils.TimeUtils;

import notification.Notifications;

public class HeartbeatTimerReceiver extends BroadcastReceiver {
    /**
     * Static, so a later broadcast or a call to stopRingtone can stop a sound that an earlier
     * broadcast started.
     */
    public static Ringtone ringtone;
    
    public final String tag = HeartbeatTimerReceiver.class.getSimpleName();

    public static void stopRingtone() {
        // stop the ringtone
        try {
            // Only a ringtone that is still playing is stopped and released. The try keeps a
            // failing stop from reaching the caller.
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
                ringtone = null;
            }
        } catch (Throwable t) {
            Logger.error("HeartbeatTimerReceiver", "StopPlayer", t);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int hearbeat_id = 0;
        int heartbeat_level = 0;
        try {
            // getExtras() returns null for an intent without extras. The NullPointerException is
            // caught, both values stay 0, and the stop branch runs.
            hearbeat_id = intent.getExtras().getInt("heartbeat_id", 0);
            heartbeat_level = intent.getExtras().getInt("heartbeat_level", 0);

        } catch (NullPointerException e) {
            Logger.error(tag, "get heartbeat id", e);
        }

        Logger.debug("LEVEL", heartbeat_level + "");

        if (heartbeat_level == 0) {
            if (EVApplication.instance.isHeartbeatRunning()) {
                EVApplication.instance.stopHeartbeat();
            }

        } else {
            // start the activity and play the sound
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel chan = new NotificationChannel(tag, context.getString(R.string.alarm_notification_channel), NotificationManager.IMPORTANCE_HIGH);
                // The channel has no sound because the alarm plays through the Ringtone below
                // instead.
                chan.setSound(null, null);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(chan);
                }
            }

            Intent alarmIntent = HeartbeatTimerActivity_
                    .intent(context)
                    .alertMode(true)
                    .heartbeatLevel(heartbeat_level)
                    .heartbeatId(hearbeat_id)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .get();

            Notifications.Builder builder = new Notifications.Builder(context, tag)
                    .setContentTitle(context.getString(com.radaee.viewlib.R.string.app_name))
                    .setContentText(context.getString(R.string.heartbeat_push_confirmation))
                    .setNumber(EVApplication.instance.getAlarmStore().getUnreadAlarmsBadgeCount());

            // Lollipop and later get the blinking heart icon, and earlier versions get the static
            // alert icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.heart_icon_blinking);
            } else {
                builder.setSmallIcon(R.drawable.heart_icon_alert);
            }

            builder.setLights(Color.RED, 500, 500);
            builder.setAutoCancel(true);
            builder.setWhen(TimeUtils.now());

            // bundled sound resource
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.heartbeat_alarm);
            EVApplication.instance.prepareAlarmSound(context, 1);

            try {
                // An earlier heartbeat sound is stopped before the field is replaced, so this
                // receiver never plays two alarms at once.
                if (ringtone != null && ringtone.isPlaying()) {
                    try {
                        ringtone.stop();
                    } catch (Throwable t) {
                        Logger.error(tag, "StopPlayer", t);
                    }
                }

                ringtone = RingtoneManager.getRingtone(context, soundUri);
                ringtone.play();

            } catch (Throwable t) {
                Logger.error(tag, "playsound", t);
            }

            // custom layout
            try {
                // If the custom layout cannot be built, the error is logged and the notification
                // keeps the title and text set above.
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
                contentView.setImageViewResource(com.radaee.viewlib.R.id.image, R.drawable.heart_icon_alert);
                contentView.setTextViewText(com.radaee.viewlib.R.id.title, context.getString(com.radaee.viewlib.R.string.app_name));
                contentView.setTextViewText(com.radaee.viewlib.R.id.text, context.getString(R.string.heartbeat_push_confirmation));
                builder.setContent(contentView);

            } catch (Throwable t) {
                Logger.error(tag, "contentView", t);
            }

            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Using the heartbeat id as the request code gives one PendingIntent per id.
            // FLAG_UPDATE_CURRENT refreshes its extras when the same id fires again, and
            // FLAG_IMMUTABLE is required on Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, hearbeat_id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            // alert the user with the notification manager
            if (notificationManager != null) {
                // The heartbeat id is also the notification id, so a repeated heartbeat with the
                // same id replaces its notification.
                notificationManager.notify(hearbeat_id, builder.build());
            }

            // finally start the activity
            context.startActivity(alarmIntent);
        }
    }
}
