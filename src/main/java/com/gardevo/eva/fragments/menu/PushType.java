package com.gardevo.eva.fragments.menu;

/**
 * The two ways a push reaches the app: Google's FCM or the app's own websocket tunnel.
 */
public enum PushType {
    FCM,
    TUNNEL
}
