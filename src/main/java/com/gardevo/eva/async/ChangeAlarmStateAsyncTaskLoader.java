/*
 * Sends one alarm state change (verify, stop or cancel) to the tenants application server on a
 * background thread. When the server call returns without throwing, it records the matching new
 * state in the local alarm table. The server client may be null and is then fetched from the
 * WebServicesFactory. Server failures come back in the Result, while a failure of the local update
 * escapes as a RuntimeException.
 */
package com.gardevo.eva.async;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.network.model.request.NetAlarmStatusChangeNote;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.Date;

public class ChangeAlarmStateAsyncTaskLoader extends AsyncTaskLoader {
    public static final String TAG = ChangeAlarmStateAsyncTaskLoader.class.getSimpleName();

    public final EVADatabaseHelper helper;
    public final DbAlarm alarm;
    public final RequestType request;
    public WSITenantsApplicationServer tas;
    public final NetAlarmStatusChangeNote note;

    public ChangeAlarmStateAsyncTaskLoader(Context context, EVADatabaseHelper helper, WSITenantsApplicationServer tas,
                                           RequestType request, DbAlarm alarm, NetAlarmStatusChangeNote note) {
        super(context);
        this.helper = helper;
        this.request = request;
        this.tas = tas;
        this.alarm = alarm;
        this.note = note;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public Result loadInBackground() {
        Result res = new Result();
        try {
            if (tas == null) {
                tas = WebServicesFactory.getInstance().getWsTas();
            }
            // A null request throws inside the switch, and the catch below turns that into a
            // failed Result.
            switch (request) {
                case CANCEL:
                    tas.cancelAlarm(alarm.id, note);
                    res.newState = DbAlarm.State.CANCELLED;
                    break;
                case STOP:
                    tas.stopAlarm(alarm.id, note);
                    res.newState = DbAlarm.State.STOPPED;
                    break;
                case VERIFY:
                    tas.confirmAlarm(alarm.id, note);
                    res.newState = DbAlarm.State.CONFIRMED;
                    break;
            }
            res.success = true;
        } catch (Throwable err) {
            LogWrapper.e(TAG, "", err);
            res.success = false;
            res.error = err.getMessage();
        }

        if (res.success) {
            try {
                // The row is matched on alarm._id, while the server calls above use alarm.id.
                // Besides the state, the update sets is_archived and stamps createdAt with the
                // current time.
                EVABaseDaoImpl<DbAlarm, Integer> dbDAO = helper.getDao(DbAlarm.class);
                UpdateBuilder<DbAlarm, Integer> ub = dbDAO.updateBuilder();
                ub.updateColumnValue("current_status", res.newState);
                ub.updateColumnValue("is_archived", true);
                ub.updateColumnValue("createdAt", new Date(EVAUtils.getCurrentTime()));
                ub.where().idEq(alarm._id);
                ub.update();
            } catch (Throwable err) {
                // Unlike the server step, a database failure is not folded into the Result but
                // rethrown unchecked.
                throw new RuntimeException(err);
            }
        }
        return res;
    }

    public class Result {
        public boolean success;
        public String error;
        public DbAlarm.State newState;
    }

    public enum RequestType {
        VERIFY,
        STOP,
        CANCEL
    }
}
