/*
 * Callback contract for connection events, failure messages and new location fixes.
 */
package com.gardevo.eva.bestlocationstrategy;

import android.location.Location;

public interface LocationChangesListener
{
    void onConnected();
    
    void onConnectionStatusChanged();
    
    void onFailure(final String p0);
    
    void onLocationChanged(final Location p0);
}
