/*
 * Re-runs checkUnderwayAlarms on a SyncAdapter instance with the same helper and web-service
 * client; checkUnderwayAlarms posts it to the main looper five seconds after its first and second
 * passes.
 */
package com.gardevo.eva.syncadapter;

import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;

public class UnderwayAlarmsRetryRunnable implements Runnable {

    private final SyncAdapter syncAdapter;
    private final EVADatabaseHelper helper;
    private final WSITenantsApplicationServer wsTas;

    public UnderwayAlarmsRetryRunnable(SyncAdapter syncAdapter, EVADatabaseHelper helper, WSITenantsApplicationServer wsTas) {
        this.syncAdapter = syncAdapter;
        this.helper = helper;
        this.wsTas = wsTas;
    }

    @Override
    public void run() {
        syncAdapter.checkUnderwayAlarms(helper, wsTas);
    }
}
