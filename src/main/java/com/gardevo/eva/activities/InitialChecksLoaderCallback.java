/*
 * Creates the InitialChecksLoader and, when a non-null result arrives, either ends the screen for
 * a missing session or sets up the create button.
 */
package com.gardevo.eva.activities;

import android.os.Bundle;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.dto.CanCreateAlarmsDTO;

public class InitialChecksLoaderCallback implements LoaderManager.LoaderCallbacks<CanCreateAlarmsDTO> {

    final AlarmsListActivity activity;

    public InitialChecksLoaderCallback(final AlarmsListActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<CanCreateAlarmsDTO> onCreateLoader(final int id, final Bundle args) {

        return new InitialChecksLoader(this, activity);
    }

    @Override
    public void onLoadFinished(final Loader<CanCreateAlarmsDTO> loader, final CanCreateAlarmsDTO result) {

        // Removing loader 132 lets each onResume or completed sync start a fresh check.
        LoaderManager.getInstance(activity).destroyLoader(132);

        if (result == null) {
            return;
        }

        // No session settings outside demo mode shows a re-login toast and closes the list.
        if (!activity.initPermissions && !EVApplication.mInstance.isDemo()) {
            Toast.makeText(activity, activity.getString(R.string.no_session_relogin), Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }

        activity.setCreateAlarmButtonDrawableWithPaddings();
    }

    @Override
    public void onLoaderReset(final Loader<CanCreateAlarmsDTO> loader) {

    }
}
