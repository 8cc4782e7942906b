package com.gardevo.eva.utils

import android.app.NotificationChannel
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import com.telrinix.evalarm.prod.R
import android.app.NotificationManager

/**
 * Utility functions for WorkManager-related operations.
 */
object WorkManagerUtils {

    /**
     * Creates ForegroundInfo with a minimal fallback notification that represents work initialization.
     *
     * @param context Application context
     * @param notificationId Unique notification ID (must be unique across all notifications)
     * @param channelId Notification channel ID (defaults to fallback channel if null or empty)
     * @param channelName Notification channel name (defaults to "Background Work" if null or empty)
     * @param contentTitle Notification title (defaults to "EVAlarm" if null or empty)
     * @param contentText Notification content text (defaults to "Processing..." if null or empty)
     * @param smallIconRes Small icon resource ID (defaults to app launcher icon if 0)
     * @return ForegroundInfo instance to be returned from getForegroundInfo()
     */
    @JvmStatic
    fun createFallbackForegroundInfo(
        context: Context,
        notificationId: Int,
        channelId: String?,
        channelName: String?,
        contentTitle: String?,
        contentText: String?,
        smallIconRes: Int
    ): ForegroundInfo {
        // Empty strings are treated the same as null and fall back to the defaults.
        val actualChannelId = channelId?.takeIf { it.isNotEmpty() } ?: "workmanager_fallback_channel"
        val actualChannelName = channelName?.takeIf { it.isNotEmpty() } ?: "Background Work"
        val actualContentTitle = contentTitle?.takeIf { it.isNotEmpty() } ?: "EVAlarm"
        val actualContentText = contentText?.takeIf { it.isNotEmpty() } ?: "Processing..."
        // Zero is never a valid resource ID, so it selects the launcher icon.
        val actualSmallIcon = if (smallIconRes != 0) {
            smallIconRes
        } else {
            // Fallback to app launcher icon if no small icon specified
            R.drawable.ic_launcher
        }

        // Create notification channel if needed (Android O+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (notificationManager != null) {
                try {
                    // A failure to create the channel is logged and swallowed, and the
                    // notification below is still built for this channel ID.
                    val channel = NotificationChannel(
                        actualChannelId,
                        actualChannelName,
                        NotificationManager.IMPORTANCE_LOW // Low importance for fallback notifications
                    )
                    notificationManager.createNotificationChannel(channel)
                } catch (e: Exception) {
                    LogWrapper.e("WorkManagerUtils", "Error creating fallback notification channel", e)
                }
            }
        }

        // Create a minimal notification for foreground work
        val notification = try {
            // If this build throws, a second builder tries again with fixed title and text, using
            // the same channel and icon. An exception from that second attempt reaches the caller.
            NotificationCompat.Builder(context, actualChannelId)
                .setContentTitle(actualContentTitle)
                .setContentText(actualContentText)
                .setSmallIcon(actualSmallIcon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN) // Minimal priority to reduce visibility
                .build()
        } catch (e: Exception) {
            LogWrapper.e("WorkManagerUtils", "Error creating fallback notification, using absolute minimum", e)
            // Absolute fallback - create most minimal notification possible
            NotificationCompat.Builder(context, actualChannelId)
                .setContentTitle("EVAlarm")
                .setContentText("Processing")
                .setSmallIcon(actualSmallIcon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build()
        }

        // Return ForegroundInfo with the notification
        return ForegroundInfo(
            notificationId,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC // Default service type for background work
        )
    }

    /**
     * Starts a foreground service safely, handling Android 12+ restrictions.
     *
     * @param context Application context
     * @param intent Intent to start the service
     * @param serviceName Name of the service for logging purposes (optional)
     * @return true if service was started successfully, false otherwise
     */
    @JvmStatic
    fun startForegroundServiceSafely(
        context: Context?,
        intent: Intent?,
        serviceName: String? = null
    ): Boolean {
        // Null input is reported as false rather than thrown.
        if (context == null || intent == null) {
            LogWrapper.e("WorkManagerUtils", "Cannot start service: context or intent is null")
            return false
        }

        return try {
            // startForegroundService() is only available on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started this way must call startForeground shortly after starting, or
                // the system stops it.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            // true only means the start call did not throw. It says nothing about whether the
            // service actually ran.
            true
        } catch (e: Exception) {
            // ForegroundServiceStartNotAllowedException is only available on Android 12+ (API 31+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                e is android.app.ForegroundServiceStartNotAllowedException
            ) {
                // On Android 12+, if foreground service cannot be started, fall back to regular service
                LogWrapper.e(
                    "WorkManagerUtils",
                    "Cannot start foreground service in background for ${serviceName ?: "service"}, falling back to regular service",
                    e
                )
                // The fallback starts the service as a plain service. Any exception from it is
                // logged and turned into false.
                try {
                    context.startService(intent)
                    true
                } catch (e2: Exception) {
                    LogWrapper.e(
                        "WorkManagerUtils",
                        "Failed to start service: ${serviceName ?: "unknown"}",
                        e2
                    )
                    false
                }
            } else {
                // Every other exception, for example a SecurityException, is logged and reported
                // as false.
                LogWrapper.e(
                    "WorkManagerUtils",
                    "Failed to start service: ${serviceName ?: "unknown"}",
                    e
                )
                false
            }
        }
    }

    /**
     * Creates a notification channel if needed (Android Oreo+), with optional checks.
     *
     * @param context Application context
     * @param channelId Channel ID
     * @param channelName Channel name
     * @param importance NotificationManager importance level
     * @param description Optional channel description
     * @param lightColor Optional light color
     * @param lockscreenVisibility Optional lockscreen visibility
     * @param enableLights Optional flag to enable lights
     * @param enableVibration Optional flag to enable vibration
     * @param sound Optional sound URI
     * @param soundAttributes Optional audio attributes for sound
     * @param checkExisting If true, checks if channel exists with proper settings before creating
     * @param bypassDnd Optional flag to bypass Do Not Disturb
     * @return true if channel was created, already exists with proper settings or is not needed, false on error
     */
    @JvmStatic
    @JvmOverloads
    fun createNotificationChannel(
        context: Context,
        channelId: String,
        channelName: String,
        importance: Int,
        description: String? = null,
        lightColor: Int? = null,
        lockscreenVisibility: Int? = null,
        enableLights: Boolean? = null,
        enableVibration: Boolean? = null,
        sound: Uri? = null,
        soundAttributes: AudioAttributes? = null,
        checkExisting: Boolean = false,
        bypassDnd: Boolean = false
    ): Boolean {
        // Channels don't exist below API 26, so this counts as success.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true // Not needed on Android < 8.0
        }

        return try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (notificationManager == null) {
                LogWrapper.e("WorkManagerUtils", "NotificationManager is null")
                // This return leaves the whole function, not just the try expression.
                return false
            }

            // Optionally check if channel already exists with proper settings
            if (checkExisting) {
                val existingChannel = notificationManager.getNotificationChannel(channelId)
                if (existingChannel != null) {
                    // Check if channel has required settings
                    val hasCorrectSound = (sound != null && existingChannel.sound != null) ||
                                         (sound == null && existingChannel.sound == null)
                    // A null enableVibration skips the vibration check entirely.
                    val hasCorrectVibration = enableVibration == null ||
                                            existingChannel.shouldVibrate() == enableVibration
                    // A false bypassDnd accepts a channel whether or not it already bypasses Do
                    // Not Disturb.
                    val hasBypassDnd = !bypassDnd || existingChannel.canBypassDnd()

                    if (hasCorrectSound && hasCorrectVibration && hasBypassDnd) {
                        return true // Channel exists with proper settings
                    } else {
                        // Channel exists but with different settings - delete and recreate
                        notificationManager.deleteNotificationChannel(channelId)
                    }
                }
            }

            // Create or recreate channel
            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description?.let { this.description = it }
                lightColor?.let { this.lightColor = it }
                lockscreenVisibility?.let { this.lockscreenVisibility = it }
                enableLights?.let { this.enableLights(it) }
                enableVibration?.let { this.enableVibration(it) }
                // setSound runs when either value is given. Attributes without a URI leave the
                // channel without a sound.
                if (sound != null || soundAttributes != null) {
                    setSound(sound, soundAttributes)
                }
                // When bypassDnd is false, the channel keeps its default instead of being
                // explicitly set to false.
                if (bypassDnd) {
                    setBypassDnd(true)
                }
            }

            notificationManager.createNotificationChannel(channel)
            true
        } catch (e: Exception) {
            // Any exception, including one from deleting the channel, is logged and reported as
            // false.
            LogWrapper.e("WorkManagerUtils", "Error creating notification channel: $channelId", e)
            false
        }
    }
}
