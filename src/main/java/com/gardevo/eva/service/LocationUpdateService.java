/*
 * Runs a foreground service that takes location fixes about every 60 seconds while intervention
 * alarms are open. For each fix it stores and uploads the user's coordinates once per open alarm.
 * The strategy's callback copies each fix into mCurrentLocation and calls processGPSData. That
 * method moves the work to a background thread and then to one thread per alarm. For accurate
 * fixes on active alarms the user takes part in, advanceInterventionLevel sets ONWAY once the user
 * is more than 100 m from the alarm's first recorded coordinate, then ONSITE once within 300 m of
 * its sector coordinates. Listening stops when no intervention alarm is open, and a later
 * START_SERVICE start restarts it.
 */
package com.gardevo.eva.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.async.AlarmDetailsDTOAsyncTaskLoader;
import com.gardevo.eva.async.ChangeAlarmDetailsAsyncTaskLoader;
import com.gardevo.eva.bestlocationstrategy.BaseLocationStrategy;
import com.gardevo.eva.bestlocationstrategy.LocationChangesListener;
import com.gardevo.eva.bestlocationstrategy.LocationUtils;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmCoordinates;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbRBAC;
import com.gardevo.eva.database.model.DbUserCoordinates;
import com.gardevo.eva.database.model.relation.LnkAlarmLevel_Alarm;
import com.gardevo.eva.dto.AlarmDetailsDTO;
import com.gardevo.eva.network.model.request.NetUserCoordinates;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.WorkManagerUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("ALL")
public class LocationUpdateService extends Service {

    public static final String TAG = LocationUpdateService.class.getSimpleName();
    /**
     * Metres the new fix must lie beyond the alarm's first recorded coordinate before the ON_WAY
     * level is added.
     */
    public final int DISTANCE_ON_WAY = 100;
    /**
     * Metres from the alarm's sector coordinates under which the ON_SITE level is added.
     */
    public final int DISTANCE_ON_SITE = 300;
    /**
     * A fix whose reported accuracy is 100 m or worse is still stored and sent, but it never
     * advances a level.
     */
    public final float MIN_ACCURACY = 100;
    /**
     * The location callback writes this. processGPSData reads it when called, so each worker
     * uses the fix that started it.
     */
    public Location mCurrentLocation;
    /**
     * Null means listening is stopped: onStartCommand restarts listening only while this is null,
     * and stopInterventionListening sets it back to null.
     */
    public BaseLocationStrategy baseLocationStrategy;

    public LocationUpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The channel id is TAG, and the notification built below uses the same id so it is
            // posted on this channel.
            WorkManagerUtils.createNotificationChannel(this, TAG, "Location Update Service", 0, null, Color.BLUE, Color.WHITE, null, null, null, null, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O the service must run in the foreground, here with notification id
                // 4; older versions skip this step.
                startForeground(4, (new NotificationCompat.Builder(this, TAG)).setOngoing(true).setSmallIcon(R.drawable.ic_launcher_transparent).setPriority(NotificationCompat.PRIORITY_MIN).setContentTitle("Location Update Service").setCategory(NotificationCompat.CATEGORY_SERVICE).build());
            }
            setupLocation();
        } catch (Throwable t) {
            // Failures are only printed and the service stays alive. If the failure came before
            // baseLocationStrategy was set, a later START_SERVICE start retries setupLocation.
            t.printStackTrace();
        }
    }

    /**
     * Stops any strategy it already holds first, so two listeners never feed processGPSData at the
     * same time.
     */
    public final void setupLocation() {
        if (baseLocationStrategy != null) {
            stopInterventionListening();
        }
        baseLocationStrategy = LocationUtils.getLocationStrategy(this);
        baseLocationStrategy.setPeriodicalUpdateTime(60000); //every 60 sec
        baseLocationStrategy.startListeningForLocationChanges(new LocationChangesListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Null fixes are dropped, so mCurrentLocation only ever holds a real fix.
                if (location != null) {
                    mCurrentLocation = location;
                    // Each fix starts its own processGPSData pass, so passes for fixes that arrive
                    // close together can overlap.
                    processGPSData();
                }
            }

            @Override
            public void onFailure(String msg) {

            }

            @Override
            public void onConnected() {

            }

            @Override
            public void onConnectionStatusChanged() {

            }
        });
        // The listener is registered before updates start, so no early fix is missed.
        baseLocationStrategy.startLocationUpdates();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        if (intent == null || intent.getAction() == null || !intent.getAction().equals("START_SERVICE")) {
            // Any start without the START_SERVICE action removes the notification and stops the
            // service for this startId. stopSelfResult stops only if startId is the most recent
            // start.
            stopForeground(true);
            stopSelfResult(startId);
        } else if (baseLocationStrategy == null) {
            // Listening stopped while no intervention alarm was open; a new start resumes it.
            setupLocation();
        }
        // START_STICKY lets the system recreate the service after it is killed. The recreated
        // service gets a null intent, which the check above treats as a stop request.
        return START_STICKY;
    }

    public final void processGPSData() {
        final Location location = mCurrentLocation;
        // A new single-thread executor is created per fix. shutdown at the end lets the queued
        // task finish and then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                EVADatabaseHelper databaseHelper = EVApplication.mInstance.getDatabaseHelper();

                List<DbAlarm> alarms = databaseHelper.getOpenInterventionAlarms();
                // With no open intervention alarms left, listening stops, and only setupLocation
                // starts it again, on the next start of the service.
                if (alarms.isEmpty()) {
                    stopLocationListeningForInterventionAlarm();
                    return;
                }
                for (DbAlarm alarm : alarms) {
                    // Each alarm gets its own thread, so a slow upload for one alarm does not hold
                    // up the others.
                    ExecutorService alarmExecutor = Executors.newSingleThreadExecutor();
                    alarmExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The coordinate is keyed to the alarm id and stamped with
                            // EVAUtils.getCurrentTime. The same timestamp is sent to the server,
                            // so both copies match.
                            DbUserCoordinates firstUserCoordinate = new DbUserCoordinates(alarm.id, location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                                    new Date(EVAUtils.getCurrentTime()));
                            try {
                                // This save happens before the upload, so the row is kept even if
                                // the upload below throws. In that case it never gets sendOut set.
                                databaseHelper.getDao(DbUserCoordinates.class).createOrUpdate(firstUserCoordinate);
                            } catch (SQLException throwable) {
                                throwable.printStackTrace();
                            }
                            try {
                                // send out
                                WebServicesFactory.getInstance().getWsTas()
                                        .sendAlarmUserCoordinates(alarm.id, new NetUserCoordinates(alarm.id, location.getLatitude(),
                                                location.getLongitude(), location.getAccuracy(), firstUserCoordinate.actionAt));
                                // The row is marked as sent only after sendAlarmUserCoordinates
                                // returns without throwing, and is then saved again.
                                firstUserCoordinate.sendOut = true;
                                try {
                                    databaseHelper.getDao(DbUserCoordinates.class).createOrUpdate(firstUserCoordinate);
                                } catch (SQLException throwable) {
                                    throwable.printStackTrace();
                                }
                                // For example, a fix with 120 m accuracy is stored and sent but
                                // skipped here. A throw from the upload also skips this, because
                                // both share one try block.
                                if (alarm.isActive() && (alarm.alarmParticipationState == DbAlarm.AlarmParticipationState.TRUE) && location.getAccuracy() < MIN_ACCURACY) {
                                    //get alarm type => check rbac rule
                                    advanceInterventionLevel(alarm, firstUserCoordinate, databaseHelper);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    alarmExecutor.shutdown();
                }
            } catch (Throwable t) {
                // Only failures around the alarm query land here; failures inside the per-alarm
                // threads are printed separately.
                LogWrapper.e(TAG, "coordinate error", t);
            }
        });
        executor.shutdown();
    }

    /**
     * Stops unless the RBAC rule for the alarm's type allows updates. On the first accurate fix
     * for an alarm, it only records that coordinate as the alarm's first coordinate. Later fixes
     * compare distances. For example, with no state and a fix 150 m from the first coordinate, 150
     * > 100 adds ON_WAY. With ONWAY and a fix 250 m from the sector, 250 < 300 adds ON_SITE. Each
     * change is sent through ChangeAlarmDetailsAsyncTaskLoader on a separate thread, and the local
     * state moves only after the send succeeds.
     */
    public final void advanceInterventionLevel(final DbAlarm alarm, DbUserCoordinates firstUserCoordinate, EVADatabaseHelper mDbHelper) {
        try {
            // The alarm type is reloaded from the database so its id is filled in before the RBAC
            // query uses it.
            mDbHelper.getDao(DbAlarmType.class).refresh(alarm.alarmType);
            DbRBAC rbacRuleUpdate = (DbRBAC) mDbHelper.getDao(DbRBAC.class).queryBuilder().where().eq("alarm_type", alarm.alarmType.id).queryForFirst();
            if (!rbacRuleUpdate.update) return;
            DbAlarmLevel onWay = null;
            DbAlarmLevel onSite = null;
            //get Levels
            List<DbAlarmLevel> levels = mDbHelper.getRelatedOfTypeToEntityNotLocalized(DbAlarmLevel.class, alarm.alarmType);
            if (levels != null) {
                for (DbAlarmLevel l : levels) {
                    // Keys are trimmed, so padded values such as "ON_WAY " still match.
                    if (l.shortKey.trim().equals("ON_WAY")) {
                        onWay = l;
                    } else if (l.shortKey.trim().equals("ON_SITE")) {
                        onSite = l;
                    }
                }
            }
            if (alarm.firstUserCoordinate != null) {
                // The stored first coordinate is reloaded so its latitude and longitude are filled
                // in before the distance check.
                mDbHelper.getDao(DbUserCoordinates.class).refresh(alarm.firstUserCoordinate);
            }
            // The first accurate fix only becomes the reference point; no level changes on this
            // call.
            if (alarm.firstUserCoordinate == null) {
                alarm.firstUserCoordinate = firstUserCoordinate;
                try {
                    mDbHelper.getDao(DbAlarm.class).update(alarm);
                } catch (Throwable t) {
                    LogWrapper.e(TAG, "update Alarm", t);
                }
            } else if (alarm.interventionState == DbAlarm.InterventionState.NULL && onWay != null) {
                // checkDistance returns -1 when either point is missing or has latitude 0. Since
                // -1 never exceeds 100, no ON_WAY is added in that case.
                int distance = checkDistance(alarm.firstUserCoordinate, firstUserCoordinate);
                if (distance > DISTANCE_ON_WAY) {
                    //set on way level
                    AlarmDetailsDTO dto2 = new AlarmDetailsDTOAsyncTaskLoader(getApplicationContext(), alarm).loadInBackground();
                    if (dto2 != null) {
                        List<String> ints = new ArrayList<>();
                        // Collects the ids of the levels already on the alarm, then loads the
                        // matching local DbAlarmLevel rows. The change sent to the server is that
                        // list plus the new level.
                        for (LnkAlarmLevel_Alarm lnkAlarmLevel_alarm : (List<LnkAlarmLevel_Alarm>) dto2.alarmLevels) {
                            ints.add(lnkAlarmLevel_alarm.levelId);
                        }
                        //find same levels from local db
                        dto2.alarmLevelsChange = mDbHelper.getDao(DbAlarmLevel.class).queryBuilder()
                                .where().in("id", ints).query();
                        // If the level is already present, nothing is sent and the intervention
                        // state stays unchanged.
                        if (!dto2.alarmLevelsChange.contains(onWay)) {
                            dto2.alarmLevelsChange.add(onWay);
                            // The change is stamped with the device clock, unlike the coordinate,
                            // which uses EVAUtils.getCurrentTime.
                            dto2.alarm.updateActionAt = new Date(System.currentTimeMillis());
                            //save data
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The state moves to ONWAY only after the send reports
                                        // success. A failed send leaves the state NULL, so the
                                        // next accurate fix more than 100 m away tries again.
                                        ChangeAlarmDetailsAsyncTaskLoader.Result success = new ChangeAlarmDetailsAsyncTaskLoader(getApplicationContext(), dto2).loadInBackground();
                                        if (success != null && success.success) {
                                            try {
                                                alarm.interventionState = DbAlarm.InterventionState.ONWAY;
                                                mDbHelper.getDao(DbAlarm.class).update(alarm);
                                            } catch (Throwable t) {
                                                LogWrapper.e(TAG, "update Alarm", t);
                                            }
                                            // The onWay call is made only for alarms whose
                                            // isFromAmWin is true, and only after the local state
                                            // is saved. A failure here does not undo that state.
                                            if(alarm.isFromAmWin()) {
                                                try {
                                                    WebServicesFactory.getInstance().getWsTas().onWay(alarm.id);
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            executor.shutdown();
                        }
                    }
                }
            } else if (alarm.interventionState == DbAlarm.InterventionState.ONWAY && onSite != null) {

                if (alarm.sectorCoordinates != null) {
                    // The sector coordinates are reloaded so their latitude and longitude are
                    // filled in before the distance check.
                    mDbHelper.getDao(DbAlarmCoordinates.class).refresh(alarm.sectorCoordinates);
                }

                int distance = checkDistance(firstUserCoordinate, alarm.sectorCoordinates);
                // -1 is excluded explicitly because it would otherwise pass the < 300 test. For
                // example, 250 adds ON_SITE, while 350 or a missing sector does nothing.
                if (distance != -1 && distance < DISTANCE_ON_SITE) {
                    //set on site level
                    AlarmDetailsDTO dto2 = new AlarmDetailsDTOAsyncTaskLoader(getApplicationContext(), alarm).
                            loadInBackground();
                    if (dto2 != null) {
                        List<String> ints = new ArrayList<>();
                        for (LnkAlarmLevel_Alarm lnkAlarmLevel_alarm : (List<LnkAlarmLevel_Alarm>) dto2.alarmLevels) {
                            ints.add(lnkAlarmLevel_alarm.levelId);
                        }
                        //find same levels from local db
                        dto2.alarmLevelsChange = mDbHelper.getDao(DbAlarmLevel.class).queryBuilder()
                                .where().in("id", ints).query();
                        if (!dto2.alarmLevelsChange.contains(onSite)) {
                            dto2.alarmLevelsChange.add(onSite);
                            dto2.alarm.updateActionAt = new Date(System.currentTimeMillis());
                            //save data
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // As with ONWAY, the state moves to ONSITE only after this
                                        // send succeeds.
                                        ChangeAlarmDetailsAsyncTaskLoader.Result success = new ChangeAlarmDetailsAsyncTaskLoader(getApplicationContext(), dto2).loadInBackground();
                                        if (success.success) {
                                            try {
                                                alarm.interventionState = DbAlarm.InterventionState.ONSITE;
                                                mDbHelper.getDao(DbAlarm.class).update(alarm);
                                            } catch (Throwable t) {
                                                LogWrapper.e(TAG, "update Alarm", t);
                                            }
                                            // The onSite call follows the same isFromAmWin rule as
                                            // onWay above.
                                            if(alarm.isFromAmWin()) {
                                                try {
                                                    WebServicesFactory.getInstance().getWsTas().onSite(alarm.id);
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            executor.shutdown();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the distance in metres, truncated to an int, so 299.9 becomes 299. Returns -1 when
     * either point is null, has latitude exactly 0, or the calculation throws.
     */
    public final int checkDistance(DbAlarmCoordinates coord1, DbAlarmCoordinates coord2) {
        try {
            if (coord1 != null && coord1.latitude != 0 && coord2 != null && coord2.latitude != 0) {
                Location startPoint = new Location("A");
                startPoint.setLatitude(coord1.latitude);
                startPoint.setLongitude(coord1.longitude);

                Location endPoint = new Location("B");
                endPoint.setLatitude(coord2.latitude);
                endPoint.setLongitude(coord2.longitude);

                double distance = startPoint.distanceTo(endPoint);

                return (int) distance;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return -1;
    }

    /**
     * The stop entry used by processGPSData when no open intervention alarm remains, and by
     * onDestroy.
     */
    public void stopLocationListeningForInterventionAlarm() {
        stopInterventionListening();
    }

    public final void stopInterventionListening() {
        if (baseLocationStrategy != null) {
            baseLocationStrategy.stopListeningForLocationChanges();
            // Clearing the field lets onStartCommand see that listening is off and start it again.
            baseLocationStrategy = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationListeningForInterventionAlarm();
    }
}
