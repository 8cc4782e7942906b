/*
 * Turns ConnectivityManager network callbacks into NetworkConnectivityChanged events on the
 * application's event bus. A network counts as connected only when it has both the internet and
 * the validated capability and the application has a connection with a session. In that case a
 * connected event is posted, a sync is forced if the application reports its sync done, and the
 * Google connection check is rerun. Losing the network or its internet capability posts a
 * disconnected event.
 */
package com.gardevo.eva.application;

import com.gardevo.eva.events.Event;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.gardevo.eva.events.Event.NetworkConnectivityChanged;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.LogWrapper;

public class NetworkStateCallback
        extends ConnectivityManager.NetworkCallback
{

    public static final String TAG = NetworkStateCallback.class.getSimpleName();

    public final EVApplication app;
    public NetworkStateCallback(EVApplication app) {
        this.app = app;
    }

    @Override
    public void onLost(Network network)
    {
        // The bus is reached through app, so with a null app every callback does nothing.
        if (app != null) {
            Log.e(TAG, "lost connection");
            app.getEventBus().post(new Event.NetworkConnectivityChanged(false));
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
    {
        if (app == null) return;

        boolean isConnected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        // Internet without validation posts nothing, so listeners keep their last state until a
        // later capability change settles it.
        if (isConnected && isValidated) {
            EVAConnectionStatus connection = app.getConnection();
            // Without a connection and session the connected event is skipped as well as the sync.
            if (connection == null) {
                LogWrapper.w(TAG, "connection is null");
                return;
            } else if (connection.getSession() == null) {
                LogWrapper.w(TAG, "session is null");
                return;
            }

            app.getEventBus().post(new Event.NetworkConnectivityChanged(true));
            if (app.isSyncDone()) SyncAdapter.forceSync(app, "ON Connected", TAG);

            app.checkConnectionToGoogle(true);
        } else if (isConnected) {
            LogWrapper.d(TAG, "Network has internet but not yet validated");
        } else {
            LogWrapper.d(TAG, "Network lost internet capability");
            // A network without internet capability reports the same disconnected event as onLost.
            app.getEventBus().post(new Event.NetworkConnectivityChanged(false));
        }
    }

    @Override
    public void onAvailable(Network network) {
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
    }
}
