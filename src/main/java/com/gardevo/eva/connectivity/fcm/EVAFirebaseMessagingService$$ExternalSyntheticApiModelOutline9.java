/*
 * Abstract class whose only member is a static method m with an empty body.
 */
package com.gardevo.eva.connectivity.fcm;

public abstract class EVAFirebaseMessagingService$$ExternalSyntheticApiModelOutline9 {
    public static void m() {
    }
}
