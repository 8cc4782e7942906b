/*
 * Shows one alarm from a push notification in a notification cell, with a button that leads to
 * that alarm's details or to the alarm list. A load starts only once both the push and the
 * database helper are present. It is tried in onResume, where the push may be taken from the
 * intent, and again in continueWithNormalInitialization once initialization is ready. A background
 * loader builds an AlarmNotificationDTO from the database, using lazy collections for internal
 * alarms and a deserialized bundle for external ones. The result sets the button text and fills
 * the cell, or opens the alarm list if loading failed. displayedAlarmIds collects the alarms
 * loaded so far, and its size decides where seeMore navigates.
 */
package com.gardevo.eva.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.ExternalAlarmSerializationController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmStatus;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.database.model.external.DbExternalAlarmBundle;
import com.gardevo.eva.dto.AlarmNotificationDTO;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.AlarmNotificationCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AlarmNotificationActivity
        extends BaseNotificationActivity {
    public static final String TAG = "AlarmNotificationActivity";

    public AlarmNotificationCell notificationCell;

    public Button seeMore;

    public AlarmNotificationDTO alarmNotification;

    /**
     * Raw list of Integer hash codes of the alarm ids loaded by this instance. It is synchronized
     * because the loader thread adds to it while the main thread reads its size. It is created in
     * onCreate and stays null before that.
     */
    public List displayedAlarmIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayedAlarmIds = Collections.synchronizedList(new ArrayList());

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The intent is consulted only when push is still unset. An earlier push, whether injected
        // or from a previous resume, is kept.
        if (push == null) {
            push = (DbPushNotification) getIntent().getSerializableExtra("push");
        }

        if (push != null) {
            // When the helper is not ready yet, this check is repeated in
            // continueWithNormalInitialization, so the load runs as soon as both are available.
            if (helper != null) {
                //if we have reference to database helper
                init();
            }
        }

    }

    @Override
    public void continueWithNormalInitialization() {
        super.continueWithNormalInitialization();

        if (push != null) {
            if (helper != null) {
                //if we have reference to database helper
                init();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls, such as the fallback in onResume, see
        // the new notification rather than the launching one.
        setIntent(intent);
    }

    /**
     * Loads the alarm referenced by the push notification in the background and shows it
     * in the notification cell, or opens the alarm list if it could not be loaded.
     */
    public void init() {
        // Guards both entry points: without the helper or push there is nothing to query, and the
        // screen keeps whatever it showed before.
        if (helper == null || push == null) {
            //this means we don't have reference to database helper or push
            return;
        }

        // Restarting with the fixed id 2511 drops any loader still running under that id.
        // Overlapping calls from onResume and continueWithNormalInitialization therefore deliver
        // only the latest result.
        LoaderManager.getInstance(this).restartLoader(2511, null, new LoaderManager.LoaderCallbacks<AlarmNotificationDTO>() {
            @Override
            public Loader<AlarmNotificationDTO> onCreateLoader(int i, Bundle bundle) {
                return new AsyncTaskLoader<AlarmNotificationDTO>(AlarmNotificationActivity.this) {

                    @Override
                    public void onStartLoading() {
                        super.onStartLoading();

                        // Forces a fresh query on every start, because no result is cached and
                        // without it the loader would deliver nothing.
                        forceLoad();
                    }

                    @Override
                    public AlarmNotificationDTO loadInBackground() {
                        try {
                            AlarmNotificationDTO alarmData = new AlarmNotificationDTO();

                            // Get DAOs
                            final EVABaseDaoImpl<DbAlarm, String> alarmDao = (EVABaseDaoImpl<DbAlarm, String>) helper.getDao(DbAlarm.class);

                            final EVABaseDaoImpl<DbAlarmStatus, String> alarmStatusDao = (EVABaseDaoImpl<DbAlarmStatus, String>) helper.getDao(DbAlarmStatus.class);

                            // Query the db for the alarm with the ID in the push notification(the one we are handling)
                            DbAlarm alarm = alarmDao.queryForFirst(alarmDao.queryBuilder()
                                    .where()
                                    .eq("id", push.alarmId)
                                    .prepare());

                            if (alarm != null) {
                                alarmData.user = EVApplication.mInstance.getDatabaseHelper().getUserById(push.userId);
                                alarmData.alarm = alarm;
                                // The newest status, by server timestamp descending, is taken as
                                // the default. For external alarms it is replaced below when
                                // restored statuses exist.
                                alarmData.lastAlarmStatus = alarmStatusDao.queryBuilder().orderBy("timestamp_server", false).where()
                                        .eq("alarm_id", alarmData.alarm._id).queryForFirst();
                                alarmData.infoItemsList = new ArrayList<>();

                                // Internal alarms read their info items and statuses from the
                                // database. External alarms rebuild both from the stored bundle
                                // using the shared Gson instance and the localizable model
                                // converter.
                                if (!alarmData.alarm.isExternal) {
                                    alarmData.infoItemsList = EVADatabaseHelper.extractLazyCollection(alarmData.alarm.getInfoItemsList());
                                    alarmData.internalAlarmStatus = EVADatabaseHelper.extractLazyCollection(alarm.getStatuses());
                                } else {
                                    Gson baseGson = WebServicesFactory.getBaseGson();
                                    ModelConverter localizableInstance = ModelConverter.getLocalizableInstance();
                                    alarmData.externalAlarmBundle = helper.queryEntityForId(DbExternalAlarmBundle.class, alarmData.alarm.id);
                                    final ArrayList infoItems = ExternalAlarmSerializationController.restoreInfoItems(
                                            baseGson,
                                            localizableInstance,
                                            alarmData.externalAlarmBundle);
                                    alarmData.infoItemsList.addAll(infoItems);

                                    final ArrayList<DbAlarmStatus> statuses = ExternalAlarmSerializationController.restoreStatuses(
                                            baseGson,
                                            localizableInstance,
                                            alarmData.externalAlarmBundle);
                                    if (statuses != null && !statuses.isEmpty()) {
                                        // Sorts in DbAlarmStatus natural order and treats the last
                                        // element as the latest; for sorted statuses [a, b, c], c
                                        // becomes lastAlarmStatus. If none are restored, the
                                        // database query result above is kept.
                                        Collections.sort(statuses);
                                        alarmData.lastAlarmStatus = statuses.get(statuses.size() - 1);
                                        alarmData.externalAlarmStatus = statuses;
                                    }
                                }

                                synchronized (displayedAlarmIds) {
                                    // The contains check keeps each id once, so reloading the same
                                    // alarm does not grow the list. Because hash codes are stored,
                                    // two ids with equal hash codes count as one.
                                    if (!displayedAlarmIds.contains(push.alarmId.hashCode())) {
                                        displayedAlarmIds.add(push.alarmId.hashCode());
                                    }
                                }
                            }
                            return alarmData;
                        } catch (Throwable e) {
                            LogWrapper.e(TAG, "Error loading alarm data", e);
                        }
                        return null;
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<AlarmNotificationDTO> loader, AlarmNotificationDTO alarmData) {
                // Destroyed after delivery so the next init starts a new load rather than reusing
                // this one.
                LoaderManager.getInstance(AlarmNotificationActivity.this).destroyLoader(2511);

                alarmNotification = alarmData;

                // If there is only one notification and not empty, then the text for the button
                // should be 'See alarm details', else, if more than 1, 'See my list'
                if (displayedAlarmIds.size() > 1 || (alarmData != null && alarmData.alarm == null)) {
                    seeMore.setText(R.string.notification_see_alarm_list);
                } else {
                    seeMore.setText(R.string.notification_see_alarm_details);
                }

                // If we got the data from DB correctly, we update the UI
                if (alarmData != null) {
                    notificationCell.setDataToUI(push, alarmData);
                } else {
                    // A null result means the load threw, so this screen gives way to the alarm
                    // list.
                    AlarmsListActivity_.intent(AlarmNotificationActivity.this).start();
                    finish();
                }
            }

            @Override
            public void onLoaderReset(Loader<AlarmNotificationDTO> loader) {

            }
        });

    }

    /**
     * With no loaded alarm nothing is opened, but the screen still finishes. A loaded alarm is
     * always in displayedAlarmIds, so the size here is at least 1.
     */
    public void seeMore(View v) {
        if (alarmNotification != null && alarmNotification.alarm != null) {
            if (displayedAlarmIds.size() == 1) {
                AlarmDetailsActivity_.intent(this)
                        .alarmId(alarmNotification.alarm.id)
                        .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).start();
            } else {
                AlarmsListActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).start();
            }
        }
        finish();
    }

}
