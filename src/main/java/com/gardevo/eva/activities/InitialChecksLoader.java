/*
 * Checks in the background whether alarm types are ready and which types the user may create,
 * writing permission flags straight into the activity reached through the callback. The activity
 * restarts it as loader 132; on success it returns a CanCreateAlarmsDTO, on any throwable null.
 */
package com.gardevo.eva.activities;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.application.EVAConnectionStatus;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.dto.CanCreateAlarmsDTO;
import com.gardevo.eva.network.model.response.session.NetSession;
import com.gardevo.eva.utils.DatabaseLockUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.util.ArrayList;
import java.util.List;

public class InitialChecksLoader extends AsyncTaskLoader<CanCreateAlarmsDTO> {

    private final InitialChecksLoaderCallback callback;

    public InitialChecksLoader(final InitialChecksLoaderCallback callback, final Context context) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onStartLoading() {
        // Starts work at once; no earlier result is kept.
        forceLoad();
    }

    @Override
    public CanCreateAlarmsDTO loadInBackground() {
        final CanCreateAlarmsDTO returnObject = new CanCreateAlarmsDTO();

        try {
            // executeWithTimeout falls back to false here and to an empty list below.
            returnObject.hasReadyAlarmTypes =
                    DatabaseLockUtils.executeWithTimeout(() -> callback.activity.mHelper.checkIfAlarmTypesReady(), "AlarmsListActivity.checkIfAlarmTypesReady", false);

            // Cleared before the checks, so a missing connection, session or user settings leaves
            // it false and the callback then finishes the activity outside demo mode.
            callback.activity.initPermissions = false;


            final EVAConnectionStatus evaConnectionStatus = EVApplication.mInstance.getConnection();
            if (evaConnectionStatus != null) {
                NetSession session = evaConnectionStatus.getSession();
                if (session != null) {
                    if (session.userSettings != null) {

                        callback.activity.initPermissions = true;

                        List<DbAlarmType> result = DatabaseLockUtils.executeWithTimeout(() -> callback.activity.mHelper.getAllActiveAlarmTypesList(true, callback.activity.isAnnouncements), "AlarmsListActivity.getAllActiveAlarmTypesList", new ArrayList<>());

                        // Example: one active type gives counter 1 and createPermissions true; an
                        // empty or timed-out list gives 0 and false.
                        callback.activity.createPermissionCounter = result.size();
                        callback.activity.createPermissions = callback.activity.createPermissionCounter > 0;

                        if (callback.activity.createPermissionCounter == 1 && !callback.activity.isAnnouncements) {

                            DbAlarmType alarmType = result.get(0);

                            callback.activity.onlySOSCreatePermission = alarmType.id.equals("9000000000");

                        }
                    }
                }
            }

        } catch ( final Throwable e ) {
            LogWrapper.e(AlarmsListActivity.TAG, "pendingAlarmsLoader", e);

            // A null result makes the callback return without touching the UI.
            return null;

        }

        return returnObject;
    }
}
