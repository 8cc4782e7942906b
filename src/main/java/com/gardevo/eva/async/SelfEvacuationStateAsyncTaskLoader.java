/*
 * Reports the current user as self-evacuated for one alarm in the background by calling
 * EvacuationController.trySelfEvacuate with the user id and alarm id, and returns its
 * ServerResult. Exceptions from the controller are not caught here and leave loadInBackground.
 */
package com.gardevo.eva.async;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.controllers.EvacuationController;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;

public class SelfEvacuationStateAsyncTaskLoader extends AsyncTaskLoader {

    public final EvacuationController evacuationController;

    public final String alarmId;

    public final String selfUserId;

    /**
     * This flag is set on the first start and never cleared, so it lasts as long as this loader
     * instance.
     */
    private boolean loadRequested;

    public SelfEvacuationStateAsyncTaskLoader(Context context, EVADatabaseHelper helper,
                                              WSITenantsApplicationServer tas,
                                              String alarmId, String selfUserId) {
        super(context);

        this.alarmId = alarmId;
        this.selfUserId = selfUserId;

        evacuationController = new EvacuationController(helper, tas);
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // Only the first start forces a load, so the self-evacuation is sent once per loader.
        if (!loadRequested) {
            loadRequested = true;
            forceLoad();
        }
    }

    @Override
    public EvacuationController.ServerResult loadInBackground() {
        return evacuationController.trySelfEvacuate(selfUserId, alarmId);
    }
}
