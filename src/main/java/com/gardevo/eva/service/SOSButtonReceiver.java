/*
 * Turns a long press of a hardware SOS key into an SOS alarm. Down broadcasts from any of three
 * action pairs store the press time in seconds in down. The matching up broadcast creates the
 * alarm through EVApplication when the key was held long enough, then clears down. A partial wake
 * lock that also wakes the device, capped at 5 seconds, keeps it awake while the broadcast is
 * handled.
 */
package com.gardevo.eva.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.utils.LogWrapper;

public class SOSButtonReceiver extends BroadcastReceiver {

    /**
     * Static so the press time is shared between broadcasts and receiver instances. 0 means no
     * press is pending.
     */
    public static int down = 0;
    public final String UP = "android.intent.action.sos.up";
    public final String DOWN = "android.intent.action.sos.down";
    public final String UP_CROSS = "android.intent.action.FUNCTION_KEY1_RELEASED";
    public final String DOWN_CROSS = "android.intent.action.FUNCTION_KEY1_DOWN_PRESSED";
    public final String UP_CROSS_X = "android.intent.action.FUNCTION_KEY_RELEASED";
    public final String DOWN_CROSS_X = "android.intent.action.FUNCTION_KEY_DOWN_PRESSED";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "SOSButtonReceiver:WakeLock");
        try {
            // The 5000 ms timeout makes the lock lapse on its own even if release below is never
            // reached.
            wakeLock.acquire(5000);
        } catch (Throwable t) {
            LogWrapper.e("SOSButtonReceiver", "Error acquiring wake lock", t);
        }
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(DOWN) || action.equals(DOWN_CROSS) || action.equals(DOWN_CROSS_X)) {
                down = (int) (System.currentTimeMillis() / 1000);
            } else if (action.equals(UP) || action.equals(UP_CROSS) || action.equals(UP_CROSS_X)) {
                int now = (int) (System.currentTimeMillis() / 1000);
                int dif = now - down;
                // Both times are whole seconds, so dif is an int and passes only at 2 or more. For
                // example, down at 100 and up at 101 gives 1 and no alarm, while up at 102 passes.
                // A short press leaves down set until the next down overwrites it.
                if (down != 0 && dif >= 1.5) {
                    down = 0;
                    LogWrapper.e("SOSButtonReceiver", "Creating SOS Alarm!");
                    EVApplication.mInstance.createSOSAlarmInBackground(context, "SOS Knopf");
                }
            }
        }
        // Released only if still held, since the timeout may already have released it or the
        // acquire may have failed.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
