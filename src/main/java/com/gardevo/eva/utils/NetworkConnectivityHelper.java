package com.gardevo.eva.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public abstract class NetworkConnectivityHelper {

  public static boolean isConnected (Context context){
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if(cm==null)
      return false;
    // getActiveNetwork needs API 23 or later and the ACCESS_NETWORK_STATE permission.
    Network netInfo=cm.getActiveNetwork();
    if(netInfo==null)
      return false;

    NetworkCapabilities capabilities=cm.getNetworkCapabilities(netInfo);
    // Both capabilities are required. A network whose connectivity check has not passed, such as
    // one behind a captive portal, counts as not connected.
    boolean connection=capabilities!=null
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    return connection;
  }

  /**
   * Checks if there is an active Wi-Fi connection with internet access.
   *
   * @param context The application context.
   * @return true if connected to Wi-Fi with internet, false otherwise.
   */
    public static boolean isWifiConnectedWithInternet(Context context) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) {
        return false;
      }

      Network activeNetwork = cm.getActiveNetwork();
      if (activeNetwork == null) {
        return false;
      }

      NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
      if (capabilities == null) {
        return false;
      }

      // First check if the active network is Wi-Fi
      boolean isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
      if (!isWifi) {
        return false;
      }

      // Then check for internet connectivity
      boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

      return hasInternet;
    }
}
