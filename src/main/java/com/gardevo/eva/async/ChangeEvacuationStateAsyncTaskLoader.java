/*
 * Applies one person state to a list of evacuations. It converts the state to an evacuation
 * status, marks every listed evacuation with that pending change, and then lets the
 * EvacuationController post them and update the database when the server accepts. The controller's
 * ServerResult is returned, and any Throwable is rethrown as a RuntimeException.
 */
package com.gardevo.eva.async;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.controllers.EvacuationController;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;

import java.util.Date;
import java.util.List;

public class ChangeEvacuationStateAsyncTaskLoader extends AsyncTaskLoader {

    public final EvacuationController evacuationController;
    public final EvacuationController.PersonsState personState;

    public List evacuationsList;

    public ChangeEvacuationStateAsyncTaskLoader(Context context, EVADatabaseHelper helper,
                                                WSITenantsApplicationServer tas,
                                                EvacuationController.PersonsState state,
                                                List evacuationsList) {
        super(context);

        // Each loader builds its own controller from the given helper and server client.
        evacuationController = new EvacuationController(helper, tas);
        personState = state;
        this.evacuationsList = evacuationsList;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public EvacuationController.ServerResult loadInBackground() {
        try {
            // A single Date is taken so every evacuation in the list gets the same change time.
            Date date = new Date();
            DbEvacuation.EvacuationStatus status = evacuationController.convertPersonStateToEvacuationStatus(personState);

            // make in memory changes first
            evacuationController.markEvacuationWithPendingStatusChange(status, date, evacuationsList);

            // try to post to server
            EvacuationController.ServerResult serverResult =
                    evacuationController.tryUpdateEvacuationOnServerAndUpdateDatabaseOnSuccess(evacuationsList);

            return serverResult;
        } catch (Throwable err) {
            throw new RuntimeException(err);
        }
    }
}
