/*
 * Empty abstract class in the fcm package that declares no fields or methods.
 */
package com.gardevo.eva.connectivity.fcm;

public abstract class EVAFirebaseMessagingService$$ExternalSyntheticApiModelOutline3 {
}
