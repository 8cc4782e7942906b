/*
 * Posted thirty seconds after the third underway pass; clears the retry counter and forces a full
 * sync, which can restart checks.
 */
package com.gardevo.eva.syncadapter;

public class UnderwayRetryResetRunnable implements Runnable {

    private final SyncAdapter syncAdapter;

    public UnderwayRetryResetRunnable(SyncAdapter syncAdapter) {
        this.syncAdapter = syncAdapter;
    }

    @Override
    public void run() {
        syncAdapter.underwayTries = 0;
        SyncAdapter.forceSync(syncAdapter.getContext(), "", "SyncAdapter");
    }
}
