/*
 * Periodic check that restarts the push WebSocket service when its shared static flags show it is
 * neither connected nor connecting, and then schedules the next check.
 */
package com.gardevo.eva.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.push.WebSocketClient;

import utils.Logger;

public class PushHeartbeatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // check the service status
        try {
            // The reschedule after this try still runs if starting the service throws, so the
            // checks keep going.
            if (!WebSocketClient.connected && !WebSocketClient.connecting)
            {
                EVApplication.instance.startPushService();
            }
        }
        catch(Throwable t)
        {
            Logger.error("PushHeartbeatReceiver", "onReceive", t);
        }

        // re schedule the verification
        EVApplication.instance.schedulePushHeartbeat();
    }
}
