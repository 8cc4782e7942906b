package com.gardevo.eva.push;

import android.content.Context;
import android.os.Bundle;

import com.gardevo.eva.connectivity.fcm.EVAFirebaseMessagingService;
import com.gardevo.eva.service.worker.WebSocketWorker;
import com.gardevo.eva.utils.LogWrapper;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Listens on WebSocketWorker's alarm socket. Each text frame is a push: a JSON object with the
 * keys of an FCM data message (alarm_id, atomic_id, push_id, type, kind ...). It goes the same way
 * as a push from FCM, marked with the source "WSS". When the socket closes or fails to connect,
 * the worker's flags are cleared so the socket can be opened again.
 */
public class WSSListener extends WebSocketAdapter {

    public static final String TAG = "WSSListener";

    public final Context context;

    public WSSListener(Context context) {
        this.context = context;
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) {
        try {
            JSONObject json = new JSONObject(text);
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!json.isNull(key)) {
                    bundle.putString(key, json.get(key).toString());
                }
            }
            bundle.putString("FROM", "WSS");
            EVAFirebaseMessagingService.unpackPush(context, bundle);
        } catch (Throwable t) {
            LogWrapper.e(TAG, "onTextMessage " + text, t);
        }
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
        LogWrapper.i(TAG, "connected");
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) {
        LogWrapper.e(TAG, "onConnectError", exception);
        connectionClosed();
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                               WebSocketFrame clientCloseFrame, boolean closedByServer) {
        LogWrapper.i(TAG, "disconnected, by server: " + closedByServer);
        connectionClosed();
    }

    private static void connectionClosed() {
        WebSocketWorker.isConnected = false;
        WebSocketWorker.isServiceRunning = false;
    }
}
