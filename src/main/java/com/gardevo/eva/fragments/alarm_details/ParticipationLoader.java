/*
 * Background loader that sends the user's participation answer for the tab fragment's alarm and
 * saves the result locally. It reads the answer state and option id from its callbacks owner.
 * External alarms use the remote participation call; for other alarms that are intervention
 * alarms, gpsTracking is first set from the answer. After a send that does not throw, the answer
 * is copied onto the alarm and the fragment and saved under a database lock, and the loader
 * returns true; otherwise it logs the error and returns false.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.network.model.response.NetParticipationOptionAnswer;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.DatabaseLockUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

import retrofit.RetrofitError;

public class ParticipationLoader extends AsyncTaskLoader<Boolean> {
    public final ParticipationLoaderCallbacks owner;
    /**
     * Stays true for the whole life of this loader, so later starts do not send the answer again.
     */
    private boolean loadRequested;

    public ParticipationLoader(ParticipationLoaderCallbacks owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // Only the first start forces a load, so the answer is sent once per loader.
        if (!loadRequested) {
            loadRequested = true;
            forceLoad();
        }
    }

    @Override
    public Boolean loadInBackground() {
        try {
            if (owner.tabFragment.alarm.isExternal) {

                // The state name is lowercased with the English locale so the text does not change
                // with the device language, e.g. TRUE becomes "true". The answer carries the
                // current time from EVAUtils.
                WebServicesFactory.getInstance().getWsTas().sendRemoteAlarmParticipation(owner.tabFragment.alarm.id,
                        owner.state.toString().toLowerCase(Locale.ENGLISH),
                        new NetParticipationOptionAnswer(owner.optionId, new Date(EVAUtils.getCurrentTime())));
            } else {

                if(EVApplication.mInstance.isInterventionAlarm(owner.tabFragment.alarm)){
                    // gpsTracking is true only when the answer is TRUE. This change is made in
                    // memory before the request and is saved only if the send succeeds.
                    if(owner.state== DbAlarm.AlarmParticipationState.TRUE)
                        owner.tabFragment.alarm.gpsTracking=true;
                    else
                        owner.tabFragment.alarm.gpsTracking=false;
                }

                WebServicesFactory.getInstance().getWsTas().sendAlarmParticipation(owner.tabFragment.alarm.id,
                        owner.state.toString().toLowerCase(Locale.ENGLISH),
                        new NetParticipationOptionAnswer(owner.optionId, new Date(EVAUtils.getCurrentTime())));

            }
            // Reached only after the web service call returns without throwing.
            owner.tabFragment.alarm.alarmParticipationState = owner.state;
            owner.tabFragment.myParticipationOptionId = owner.tabFragment.alarm.alarmParticipationOptionId = this.owner.optionId;
            // The save runs through DatabaseLockUtils with a timeout and a label. A SQLException
            // is only printed, so the result depends on the network call alone.
            DatabaseLockUtils.executeWithTimeout(() -> {
                try {
                    owner.tabFragment.mHelper.createOrUpdateEntityForId(DbAlarm.class, owner.tabFragment.alarm);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }, "AlarmDetailsTabFragment.doParticipationStuff.updateAlarm");
            return true;
        } catch (RetrofitError | NullPointerException rex) {
            LogWrapper.e(AlarmDetailsTabFragment.TAG, "sendAlarmParticipation", rex);
            return false;
        } catch (Throwable ex) {
            LogWrapper.e(AlarmDetailsTabFragment.TAG, "sendAlarmParticipation", ex);
        }
        return false;
    }
}
