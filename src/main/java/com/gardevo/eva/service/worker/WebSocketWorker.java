/*
 * Keeps a WebSocket open to the alarms endpoint, whose host is taken from the session's TAS
 * endpoint, and authenticates it with the active session id in a header. Static flags isConnected,
 * isServiceRunning and retryCount are shared by every instance. doWork compares isConnected before
 * and after connectSocket to choose its result and events. connectSocket waits up to 120 s for
 * application init, then starts an asynchronous connect and marks the socket connected at once.
 * Errors thrown during setup go to handleReconnection, which schedules at most five further
 * attempts, each 5 s after the failure. A DisconnectWSS event on the application's EventBus, or
 * onStopped, tears down the socket and unregisters the worker.
 */
package com.gardevo.eva.service.worker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVAConnectionStatus;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.fragments.menu.PushType;
import com.gardevo.eva.push.WSSListener;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.WorkManagerUtils;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebSocketWorker extends Worker {

    public static final String TAG = "WebSocketWorker";

    /**
     * Replaced with a new socket on every connect attempt.
     */
    public WebSocket webSocketClient;
    public String mURL;
    public final EventBus mEventBus;
    /**
     * Reset to 0 once a connect attempt starts without throwing, and compared against 5 in
     * handleReconnection.
     */
    public static int retryCount = 0;
    public static boolean isServiceRunning = false;
    public static boolean isConnected = false;
    /**
     * Only appended to log tags.
     */
    public int key = -1;
    /**
     * Volatile because it is written by disconnectWebSocket on an event or worker thread and read
     * in the socket library's onConnected callback on another thread.
     */
    private volatile boolean mDisconnected = false;

    public WebSocketWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        
        mEventBus = EVApplication.mInstance.getEventBus();
        // Registered here so DisconnectWSS events reach this instance; disconnectWebSocket
        // unregisters it.
        mEventBus.register(this);
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        // The fallback uses notification id 1, the same as the normal foreground notification.
        try {
            return createForegroundInfo();
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error creating foreground info, using fallback", e);
            // Fallback foreground info using WorkManagerUtils
            return WorkManagerUtils.createFallbackForegroundInfo(
                    getApplicationContext(),
                    1,
                    "websocket_fallback_channel",
                    "WebSocket Service",
                    "EVAlarm",
                    "WebSocket connection",
                    R.drawable.ic_launcher_transparent
            );
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Snapshot taken before connecting. connectSocket posts its own success event after a
            // fresh connect, so this path posts one only when a connection already existed.
            boolean wasConnected = isConnected;
            connectSocket();
            // isConnected is still false here when the init wait timed out, no session existed, or
            // setup threw. In the last case a delayed retry may already be scheduled.
            if (!isConnected) {
                EventBus.getDefault().post(new Event.PushCheckError());
                return Result.failure();
            }
            if (wasConnected) {
                EventBus.getDefault().post(new Event.PushCheckSuccess(PushType.TUNNEL));
            }
            return Result.success();
        } catch (Throwable th) {
            LogWrapper.e(TAG, "Error in doWork", th);
            EventBus.getDefault().post(new Event.PushCheckError());
            return Result.retry();
        }
    }
    

    @NonNull
    private ForegroundInfo createForegroundInfo() {
        Context context = getApplicationContext();
        // The class name serves as both channel id and channel name, on a low-importance channel.
        String id = TAG;
        String title = TAG;

        // Create notification channel using WorkManagerUtils
        WorkManagerUtils.createNotificationChannel(
                context,
                id,
                title,
                NotificationManager.IMPORTANCE_LOW
        );

        Notification notification = new NotificationCompat.Builder(context, id)
                .setContentTitle(context.getString(com.radaee.viewlib.R.string.app_name))
                .setContentText(context.getString(R.string.evalarm_push_service_name))
                .setSmallIcon(R.drawable.ic_launcher_transparent)
                .setOngoing(true)
                .setSound(null)
                .build();

        return new ForegroundInfo(1, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public final void disconnectWebSocket() {
        LogWrapper.e(TAG, "disconnectWebSocket");
        // Set before anything else, so an asynchronous connect still in flight disconnects itself
        // in onConnected as soon as it completes.
        mDisconnected = true;
        try {
            if (webSocketClient != null) {
                // Only an open socket is disconnected here; a socket still connecting is handled
                // through mDisconnected.
                if (webSocketClient.isOpen()) {
                    webSocketClient.disconnect();
                }
            }
        } catch (Throwable th) {
            LogWrapper.e(TAG, "disconnectWebSocket", th);
        }
        // Clearing the shared flags lets the next connectSocket pass its isConnected gate and open
        // a new connection.
        EVApplication.mInstance.startingSocketService = false;
        isConnected = false;
        isServiceRunning = false;
        if (mEventBus != null) {
            try {
                // Guarded because this can run more than once, for example on an event followed by
                // onStopped.
                mEventBus.unregister(this);
            } catch (Throwable th) {
                LogWrapper.e(TAG, "mEventBus.unregister", th);
            }
        }
    }

    public final void connectSocket() {
        try {
            // Wait until init is complete before attempting WebSocket connection
            long startTime = System.currentTimeMillis();
            // Polls once per second for up to 120000 ms. On timeout it returns with all flags
            // unchanged.
            long timeout = 120000;
            while (!EVApplication.mInstance.isInitComplete()) {
                if (System.currentTimeMillis() - startTime > timeout) {
                    LogWrapper.e(TAG, "unpackPush: init not ready after 120s, aborting");
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }

            // Nothing is done without an active session. Because isConnected is static, a
            // connection made by another instance also counts here.
            if (EVApplication.mInstance.getConnection().getActiveSession() != null && !isConnected) {
                if (TextUtils.isEmpty(mURL)) {
                    restoreConnectionData();
                }
                isServiceRunning = true;
                WebSocketFactory factory = new WebSocketFactory();
                // Uses a 5000 ms connect timeout. A missing or unusable URL throws here and takes
                // the reconnection path in the catch block.
                webSocketClient = factory.createSocket(mURL, 5000);
                webSocketClient.addListener(new WSSListener(getApplicationContext()));
                // Cleared before the onConnected guard is added, so an earlier disconnect does not
                // close this new connection.
                mDisconnected = false;
                webSocketClient.addListener(new WebSocketAdapter() {
                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                        if (mDisconnected) {
                            websocket.disconnect();
                        }
                    }
                });
                webSocketClient.addHeader("X-EVALARM-API-SESSION", EVApplication.mInstance.getConnection().getActiveSession().id);
                // Sends a ping every 45 s to keep the connection alive.
                webSocketClient.setPingInterval(45000);
                // Returns immediately. Later connection errors reach the listeners, not the catch
                // block below, so isConnected means the connect was started, not that it
                // completed.
                webSocketClient.connectAsynchronously();
                retryCount = 0;
                LogWrapper.e(TAG, "connected");
                isConnected = true;
                EVApplication.mInstance.startingSocketService = false;
                EVApplication.mInstance.setInformAboutInet(false);
                EVApplication.mInstance.setEvalarmPushDate(EVAUtils.getCurrentTime());

                if (isConnected) {
                    EventBus.getDefault().post(new Event.PushCheckSuccess(PushType.TUNNEL));
                }
            }
        } catch (Throwable th) {
            // Resets the shared flags so a later attempt is not blocked, then hands over to the
            // retry logic.
            LogWrapper.e(TAG, "Throwable e");
            EVApplication.mInstance.startingSocketService = false;
            isServiceRunning = false;
            isConnected = false;
            LogWrapper.e(TAG + key, "connectSocket Throwable", th);
            handleReconnection();
        }
    }

    public final void retryConnectWithDelay() {
        // The delay is 5000 ms on the main looper. retryCount is increased when the delayed task
        // runs, not when it is scheduled.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            retryCount++;
            LogWrapper.e(TAG, "Retrying connection attempt " + retryCount);
            // If the session is gone, the worker disconnects fully instead of retrying.
            if (EVApplication.mInstance.getConnection() != null
                    && EVApplication.mInstance.getConnection().getActiveSession() != null) {
                if (TextUtils.isEmpty(mURL)) {
                    restoreConnectionData();
                }
                connectSocket();
            } else {
                disconnectWebSocket();
            }
        }, 5000L);
    }

    /**
     * BACKGROUND mode delivers on a background thread when the event is posted from the main
     * thread, and otherwise on the posting thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Event.DisconnectWSS event) {
        disconnectWebSocket();
    }

    public final void handleReconnection() {
        LogWrapper.e(TAG, "handleReconnection()");
        // Counts 0 to 4 schedule another attempt. After five failed retries the count is 5, no
        // more are scheduled, and the flags stay false.
        if (retryCount < 5) {
            retryConnectWithDelay();
        } else {
            LogWrapper.e(TAG, "Max retries reached, stopping service");
        }
    }

    public final void restoreConnectionData() {
        EVAConnectionStatus info = EVApplication.mInstance.getConnection();
        if (info != null) {
            String tasEndpoint = info.getTasEndpoint();
            if (!TextUtils.isEmpty(tasEndpoint)) {
                try {
                    URL url = new URL(tasEndpoint);
                    mURL = "wss://" + url.getHost() + "/api/wsv1/alarms/";
                } catch (Throwable th) {
                    LogWrapper.e(TAG + key, "restoreConnectionData", th);

                    // Try to extract the host from the tasEndpoint 
                    try {
                        String host = tasEndpoint.split("://", 2)[1].split("/", 2)[0];
                        mURL = "wss://" + host + "/api/wsv1/alarms/";
                    } catch (Throwable ex) {
                        LogWrapper.e(TAG + key, "restoreConnectionData", ex);
                    }
                }
            }
        }
    }

    /**
     * Runs when WorkManager stops the work, closing the socket and unregistering from the event
     * bus.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        LogWrapper.e(TAG, "WebSocketWorker stopped");
        disconnectWebSocket();
    }

}
