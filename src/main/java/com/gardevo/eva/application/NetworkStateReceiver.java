/*
 * Checks connectivity through NetworkConnectivityHelper on each broadcast and reports it through
 * the application held in EVApplication.mInstance. When connected and the application has a
 * connection with a session, it may force a sync, schedules background sync on a boot-completed
 * broadcast, reruns the Google connection check and posts a connected event. Otherwise it posts a
 * disconnected event.
 */
package com.gardevo.eva.application;

import com.gardevo.eva.events.Event;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gardevo.eva.events.Event.NetworkConnectivityChanged;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.NetworkConnectivityHelper;

public class NetworkStateReceiver
      extends BroadcastReceiver
{

    public final String TAG = NetworkStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean isConnected = NetworkConnectivityHelper.isConnected(context);
        final EVApplication app = EVApplication.mInstance;

        // With no application instance the broadcast is ignored, whatever the connectivity.
        if (app != null && isConnected) {

            EVAConnectionStatus connection = app.getConnection();
            if (connection == null) {
                LogWrapper.w(TAG, "connection is null");
                return;
            }
            // Returning here also skips the connected event, so listeners are not told about the
            // network.
            if (connection.getSession() == null) {
                LogWrapper.w(TAG, "session is null");
                return;
            }

            if (app.isSyncDone()) SyncAdapter.forceSync(context, "ON Connected", TAG);
            try {
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                    // Scheduling runs on a separate thread, and its failures are only logged, as
                    // are failures in starting that thread.
                    new Thread(() -> {
                        try {
                            SyncAdapter.scheduleSyncLevel(app, SyncAdapter.SyncLevel.BACKGROUND);
                        } catch (Throwable t) {
                            LogWrapper.e(TAG, "scheduleSyncLevel (threaded)", t);
                        }
                    }).start();
                }
            } catch (Throwable t) {
                LogWrapper.e(TAG, "scheduleSyncLevel", t);
            }

            app.checkConnectionToGoogle(true);
            app.getEventBus().post(new Event.NetworkConnectivityChanged(true));

        } else if (app != null) {
            Log.e(TAG, "lost connection");
            app.getEventBus().post(new Event.NetworkConnectivityChanged(false));
        }
    }
}
