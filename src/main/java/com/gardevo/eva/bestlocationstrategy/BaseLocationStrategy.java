/*
 * Contract for a location source: set the update period, attach a listener, start updates, and
 * stop listening.
 */
package com.gardevo.eva.bestlocationstrategy;

public interface BaseLocationStrategy
{
    void setPeriodicalUpdateTime(final long p0);
    
    void startListeningForLocationChanges(final LocationChangesListener p0);
    
    void startLocationUpdates();
    
    void stopListeningForLocationChanges();
}
