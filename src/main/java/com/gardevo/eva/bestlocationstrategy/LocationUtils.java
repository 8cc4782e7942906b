/*
 * Provides the location strategy and a filter that decides whether a new fix should replace the
 * last accepted one. isBetterLocation both reads and overwrites the static LastKnownLocation, so
 * every caller shares that one state across the process.
 */
package com.gardevo.eva.bestlocationstrategy;

import android.content.Context;
import android.location.Location;

public abstract class LocationUtils {
    /**
     * Last fix accepted by isBetterLocation; null until the first call, which always accepts its
     * argument.
     */
    public static Location LastKnownLocation;

    public static BaseLocationStrategy getLocationStrategy(final Context context) {
        return LocationManagerStrategy.getInstance(context);
    }

    public static boolean isBetterLocation(Location location) {
        if (LocationUtils.LastKnownLocation == null) {
            LocationUtils.LastKnownLocation = location;
            return true;
        }
        final long timeDelta = location.getTime() - LocationUtils.LastKnownLocation.getTime();
        // Two-minute window: a fix 150000 ms newer than the stored one wins outright, and one
        // 150000 ms older is rejected without looking at accuracy.
        final boolean isSignificantlyNewer = timeDelta > 120000L;
        final boolean isSignificantlyOlder = timeDelta < -120000L;
        final boolean isNewer = timeDelta > 0L;
        if (isSignificantlyNewer) {
            LocationUtils.LastKnownLocation = location;
            return true;
        }
        if (isSignificantlyOlder) {
            return false;
        }
        // Accuracy is a radius in meters, so larger means worse; the float difference is
        // truncated, so a 0.6 m difference counts as 0.
        final int accuracyDelta = (int)(location.getAccuracy() - LocationUtils.LastKnownLocation.getAccuracy());
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        final boolean sameProvider = isSameProvider(location.getProvider(), LocationUtils.LastKnownLocation.getProvider());
        // Falling out of this block accepts: a more accurate fix, a newer fix that is not less
        // accurate, or a newer fix from the same provider at most 200 m worse; equal timestamps
        // with equal accuracy are rejected.
        accept: {
            if (isMoreAccurate) {
                break accept;
            }
            if (!isNewer || isLessAccurate) {
                if (isNewer && !isSignificantlyLessAccurate && sameProvider) {
                    break accept;
                }
                return false;
            }
        }
        LocationUtils.LastKnownLocation = location;
        return true;
    }

    /**
     * Null-aware comparison in which two null providers count as the same.
     */
    public static boolean isSameProvider(final String s, final String s2) {
        if (s == null) {
            return s2 == null;
        }
        return s.equals(s2);
    }
}
