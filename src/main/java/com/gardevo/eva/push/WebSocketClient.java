/*
 * Keeps one WebSocket to the alarm server open as an Android foreground service. A start with the
 * START_SERVICE action calls connect, which derives the wss address from the session's server URL
 * and runs the blocking handshake on a new thread. A failed attempt retries on that same thread
 * every 5 s, up to 10 times, and after that stopServiceAsync closes the socket and stops the
 * service. The static connected and connecting flags are read by other classes, and only the
 * instance whose random id matches the one stored in the application resets them.
 */
package com.gardevo.eva.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.neovisionaries.ws.client.WebSocket;

import ui.MainScreen;

import java.net.URL;
import java.util.Random;

import socket.SocketListener;
import socket.SslContextFactory;

import session.SessionManager;

import utils.Logger;
import utils.TimeUtils;

import notification.Notifications;

import websocket.SocketFactory;

public class WebSocketClient extends Service {
    public static final String logTag = WebSocketClient.class.getSimpleName();

    /**
     * Shared through static access. It is set when a connect attempt begins and cleared on
     * success, close or stop.
     */
    public static boolean connecting = false;

    /**
     * Set only after socket.connect() returns. Because it is static, it reflects the latest
     * service instance rather than this object.
     */
    public static boolean connected = false;

    public HandlerThread handlerThread;

    public Thread connectThread;
    public WebSocket socket;
    /**
     * Random value from 0 to 99, registered with the application in onCreate. closeSocket and
     * stopServiceAsync compare it with the stored id, so an older instance does not clear the
     * flags of a newer one.
     */
    public int instanceId = -1;
    /**
     * Filled by restoreConnectionData while it is empty, then reused by later connect calls. It
     * stays empty if the server URL cannot be turned into a host.
     */
    public String serverUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O, a service started in the foreground must call startForeground soon after
        // it starts, so this also runs in onStartCommand.
        startForegroundIfNeeded();

        instanceId = new Random().nextInt(100);
        EVApplication.instance.setSocketInstanceId(instanceId);

        handlerThread = new HandlerThread("websocket-thread");
        handlerThread.start();

        Handler handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundIfNeeded();

        // Only an intent with the START_SERVICE action connects. A null intent, which the system
        // passes when it recreates a sticky service, takes the else branch and ends this start.
        if (intent != null
                && intent.getAction() != null
                && intent.getAction().equals("START_SERVICE")) {

            // With no application instance, or with push disabled, the flags are cleared and the
            // service shuts down instead of connecting.
            if (EVApplication.instance == null || EVApplication.instance.isPushDisabled()) {
                connected = false;
                connecting = false;
                stopServiceAsync();
                return START_STICKY;
            }

            connect();
        } else {
            connected = false;
            connecting = false;
            // The foreground notification is removed first. stopSelfResult stops the service only
            // if startId is the most recent start request.
            stopForeground(true);
            stopSelfResult(startId);
        }

        return START_STICKY;
    }

    @Override
    public void onRebind(Intent intent) {
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        stopServiceAsync();
        // Ends the looper thread created in onCreate. The socket close continues on the AsyncTask
        // that was started just before.
        handlerThread.quit();
        super.onDestroy();
    }

    public final void connect() {
        // Without a session there is no id for the session header, so the service stops instead of
        // connecting.
        if (EVApplication.instance.getSessionManager().getSession() == null) {
            stopServiceAsync();
            return;
        }

        if (TextUtils.isEmpty(serverUrl)) {
            restoreConnectionData();
        }

        try {
            connectSocket();
        } catch (Throwable e) {
            Logger.error(logTag + instanceId, "connect", e);
        }
    }

    /**
     * Static, so failed attempts keep counting across service instances. It is reset to 0 after
     * each successful connect.
     */
    public static int retryCount = 0;

    public final void connectSocket() {
        connecting = true;

        // interrupt a previous connect thread that is still running
        if (connectThread != null && connectThread.isAlive()) {
            // A thread that is interrupted during the retry sleep returns without retrying, which
            // leaves only the new attempt.
            try {
                connectThread.interrupt();
                connectThread = null;
            } catch (Throwable interruptException) {
                Logger.error(logTag, "Thread.interrupt()", interruptException);
            }
        }

        // create the socket
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each attempt first disconnects any earlier socket, and that also clears the
                    // flags. connecting is set again below because closeSocket may have reset it.
                    closeSocket();

                    // The session is checked again because it can end between the call to connect
                    // and the moment this thread runs.
                    if (EVApplication.instance.getSessionManager().getSession() == null) {
                        return;
                    }

                    connecting = true;

                    SocketFactory factory = new SocketFactory();
                    factory.setSslContext(SslContextFactory.create("TLS"));
                    factory.setVerifyHostname(true);

                    socket = factory.createSocket(serverUrl, 5000);
                    socket.addListener(new SocketListener(getApplicationContext()));

                    // The session id is sent in this header, so it has to be added before connect
                    // sends the handshake.
                    socket.addHeader("X-EVALARM-API-SESSION", EVApplication.instance.getSessionManager().getSession().id);
                    // Sends a ping every 45 000 ms (45 s) to keep an idle connection alive.
                    socket.setPingInterval(45_000);
                    // Blocks until the handshake finishes or throws. Any failure goes to the catch
                    // below.
                    socket.connect();
                    retryCount = 0;
                    Logger.debug(logTag, "connected");

                    connected = true;
                    connecting = false;
                    EVApplication.instance.setConnectionLost(false);

                    // store the connection time and refresh the status view
                    EVApplication.instance.setLastConnectionTime(TimeUtils.now());
                    if (MainScreen.instance != null) {
                        MainScreen.instance.refreshConnectionState();
                    }

                } catch (Throwable connectionException) {
                    Logger.error(logTag + instanceId, "connectSocket Throwable", connectionException);

                    // retry 5 s later while reconnecting is allowed; only without a retry the
                    // service stops, as its async close would end the new connection
                    if (EVApplication.instance.shouldReconnect() && retryCount < 10) {
                        retryCount++;
                        try {
                            // With 10 retries 5 s apart, a server that stays unreachable is
                            // retried for at least 50 s before the service stops.
                            Thread.sleep(5000);
                        } catch (InterruptedException interrupted) {
                            // a newer connect attempt replaced this one
                            return;
                        }
                        // The retry runs connect on this same thread, so the session and URL are
                        // checked again before the next attempt.
                        connect();
                    } else {
                        stopServiceAsync();
                    }
                }
            }
        });
        connectThread.start();
    }

    public final void closeSocket() {
        if (socket != null) {
            try {
                socket.disconnect();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Only the instance whose id is still registered resets the shared flags and refreshes the
        // status view.
        if (instanceId == EVApplication.instance.getSocketInstanceId()) {
            connected = false;
            connecting = false;
            if (MainScreen.instance != null) {
                MainScreen.instance.refreshConnectionState();
            }
        }
    }

    public final void restoreConnectionData() {
        SessionManager session = EVApplication.instance.getSessionManager();
        if (session == null) {
            return;
        }

        String url = session.getServerUrl();
        if (TextUtils.isEmpty(url)) {
            stopSelf();
            return;
        }

        try {
            URL u = new URL(url);
            serverUrl = "wss://" + u.getHost() + "/api/wsv1/alarms/";
        } catch (Throwable e) {
            Logger.error(logTag + instanceId, "restoreConnectionData", e);
            try {
                String host = url.split("://", 2)[1].split("/", 2)[0];
                serverUrl = "wss://" + host + "/api/wsv1/alarms/";
            } catch (Throwable e1) {
                Logger.error(logTag + instanceId, "restoreConnectionData", e1);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public final void stopServiceAsync() {
        // closeSocket can do network I/O, so it runs in doInBackground, off the main thread. The
        // service is stopped in onPostExecute on the main thread, after the close has finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                closeSocket();
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                 if (instanceId == EVApplication.instance.getSocketInstanceId()) {
                    connecting = false;
                    connected = false;
                 }

                // stop foreground
                try {
                    stopForeground(true);
                } catch (Throwable t) {
                    Logger.error(logTag, "error", t);
                }

                // stop service
                try {
                    stopSelf();
                } catch (Throwable t) {
                    Logger.error(logTag, "error", t);
                }

                try {
                    // Marks the push service as no longer running, unless the application has
                    // already flagged it as stopped.
                    if (!EVApplication.instance.pushServiceStopped) {
                        EVApplication.instance.setPushServiceRunning(false);
                    }
                } catch (Throwable e) {
                    Logger.error(logTag, "error", e);
                }
            }
        }.execute();
    }

    public final void startForegroundIfNeeded() {
        // Notification channels and the foreground requirement both begin at API 26. Older
        // versions run without this notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    public final void startForegroundNotification() {
        String channelId = logTag;
        String channelName = getString(R.string.evalarm_push_service_name);

        Object service = this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (service instanceof NotificationManager) {
            NotificationManager notificationManager = (NotificationManager) service;

            // IMPORTANCE_NONE and VISIBILITY_SECRET keep this channel silent and off the lock
            // screen. Creating a channel again with an existing id does not change its importance.
            NotificationChannel chan = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            notificationManager.createNotificationChannel(chan);
        }

        Notifications.Builder notificationBuilder = new Notifications.Builder(this, channelId)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_launcher_transparent)
            .setContentTitle(channelName)
            .setPriority(Notification.PRIORITY_MIN)
            .setCategory("service");

        if (EVApplication.instance != null && EVApplication.instance.getAlarmStore() != null) {
            // The unread alarm count is shown as the notification's badge number.
            notificationBuilder.setNumber(EVApplication.instance.getAlarmStore().getUnreadAlarmsBadgeCount());
        }

        Notification notification = notificationBuilder.build();
        // The fixed id 1 makes each call replace the earlier service notification instead of
        // adding another one.
        startForeground(1, notification);
    }
}
