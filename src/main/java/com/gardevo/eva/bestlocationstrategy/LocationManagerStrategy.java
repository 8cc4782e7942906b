/*
 * Supplies location fixes from the GPS and network providers to one LocationChangesListener,
 * through a single instance per process. Starting stores the listener, then asks each enabled
 * provider for updates on the main looper and replays its last known fix. A fix reaches the
 * listener only when LocationUtils.isBetterLocation accepts it. The update time must be set before
 * starting, because it is read only when updates are requested.
 */
package com.gardevo.eva.bestlocationstrategy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Location source over Android's LocationManager: GPS and network fixes, the better one kept
 * through LocationUtils.isBetterLocation. One instance per process.
 */
public class LocationManagerStrategy implements BaseLocationStrategy, LocationListener {

    private static LocationManagerStrategy instance;

    private final LocationManager locationManager;
    private LocationChangesListener listener;
    private long updateTime = 10000L;

    private LocationManagerStrategy(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only the first call's context is used; later calls get the same instance and their context
     * is ignored.
     */
    public static synchronized LocationManagerStrategy getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManagerStrategy(context);
        }
        return instance;
    }

    @Override
    public void setPeriodicalUpdateTime(long time) {
        updateTime = time;
    }

    @Override
    public void startListeningForLocationChanges(LocationChangesListener listener) {
        // The listener is stored first because startLocationUpdates sends replayed fixes and
        // onConnected to it.
        this.listener = listener;
        startLocationUpdates();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void startLocationUpdates() {
        if (locationManager == null) {
            if (listener != null) listener.onFailure("no location service");
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // With a minimum distance of 0, only the time interval (10000 ms unless
                    // changed) limits updates, and both providers can be registered at once.
                    locationManager.requestLocationUpdates(provider, updateTime, 0, this, Looper.getMainLooper());
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) onLocationChanged(last);
                }
            }
            // Reached even when neither provider is enabled and nothing was registered.
            if (listener != null) listener.onConnected();
        } catch (SecurityException e) {
            if (listener != null) listener.onFailure(e.getMessage());
        }
    }

    @Override
    public void stopListeningForLocationChanges() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        // Clearing the listener makes any later provider callbacks do nothing.
        listener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (LocationUtils.isBetterLocation(location) && listener != null) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (listener != null) listener.onConnectionStatusChanged();
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (listener != null) listener.onConnectionStatusChanged();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
