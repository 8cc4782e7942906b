/*
 * Loader callbacks for one participation answer. They hold the chosen state and option id, create
 * the ParticipationLoader that sends them, and apply its result to the tab fragment. That means
 * the button states, the displayed status, hiding the spinner, a forced sync, and a location
 * permission request when needed.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.gardevo.eva.activities.BaseActivity;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.syncadapter.SyncAdapter;

public class ParticipationLoaderCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {
    public final AlarmDetailsTabFragment tabFragment;
    public final DbAlarm.AlarmParticipationState state;
    public final String optionId;

    public ParticipationLoaderCallbacks(AlarmDetailsTabFragment tabFragment,
                                        DbAlarm.AlarmParticipationState state, String optionId) {
        this.tabFragment = tabFragment;
        this.state = state;
        this.optionId = optionId;
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        return new ParticipationLoader(
                this, tabFragment.getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
        try {
            // Destroying loader 55 makes the next init with that id create a new loader and
            // callbacks instead of returning this result again.
            LoaderManager.getInstance(tabFragment).destroyLoader(55);
        }
        catch (Throwable ex){
            ex.printStackTrace();
        }

        // Both buttons are disabled after a success and stay enabled after a failure, so the user
        // can try again.
        tabFragment.acceptParticipate.setEnabled(!success);
        tabFragment.rejectParticipate.setEnabled(!success);
        tabFragment.setAlarmParticipateStatus(success, state);
        tabFragment.participateLoad.setVisibility(View.GONE);
        // A sync is forced whatever the result.
        SyncAdapter.forceSync(tabFragment.getContext(),"force", AlarmDetailsTabFragment.TAG);

        // Location permission is requested (code 12613) only for an accepted answer that was sent,
        // on an active alarm with gpsTracking set. The host must be a BaseActivity.
        if(success && state== DbAlarm.AlarmParticipationState.TRUE) {
            DbAlarm alarm = tabFragment.alarm;
            if (alarm.gpsTracking && alarm.isActive())
                ((BaseActivity) tabFragment.getActivity()).askLocationPermission(tabFragment.getActivity(), 12613);

        }

    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }
}
