/*
 * Receives push messages and turns them into alarm notifications. onMessageReceived copies the
 * data payload into a Bundle, shows a quick placeholder notification and hands the Bundle to a
 * WorkManager job. If scheduling fails, it falls back to processPushDirectly or unpackPush.
 * unpackPush runs on its own thread: it waits for app start-up and a session, deduplicates by
 * atomic id, stores the push and fetches the alarm from the server through loadAlarmFromTAS.
 * generateAlarmNotification and playSoundIfNeed then build the real notification, sound and
 * vibration, sharing the static ringtone, vibrator, wake lock and placeholder id with the dismiss
 * and release helpers.
 */
package com.gardevo.eva.connectivity.fcm;

import com.gardevo.eva.events.Event;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gardevo.eva.activities.AlarmDetailsActivity_;
import com.gardevo.eva.activities.HomeActivity;
import com.gardevo.eva.activities.MissedPersonNotificationActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.PushNotificationController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmContactLists;
import com.gardevo.eva.database.model.DbFcmRegistrationId;
import com.gardevo.eva.database.model.DbHiddenAlarm;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.database.model.DbReceivedPush;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.events.Event.NetworkSyncCompleted;
import com.gardevo.eva.events.Event.NetworkSyncStatusMessageTransport;
import com.gardevo.eva.events.Event.NewAlarm;
import com.gardevo.eva.events.Event.ReceivePushTest;
import com.gardevo.eva.events.Event.ShowCustomNotification;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.alarm.NetAlarmGetsList;
import com.gardevo.eva.network.model.response.alarm.NetInternalAlarmGet;
import com.gardevo.eva.network.model.response.alarm.NetSingleInternalAlarmGet;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalAlarmGet;
import com.gardevo.eva.network.model.response.alarm.external.NetSingleExternalAlarmGet;
import com.gardevo.eva.network.model.response.session.NetSession;
import com.gardevo.eva.network.model.response.session.NetSessionSettings;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.service.worker.PushProcessingWorker;
import com.gardevo.eva.syncadapter.NetResponseHandler;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.radaee.viewlib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.RetrofitError;

/**
 * Firebase messaging service that also holds static notification, sound and vibration helpers; its
 * static fields are shared by every caller of those helpers, whether or not a service instance
 * exists.
 */
public class EVAFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Class simple name, used both as the log tag and as the tag of the wake lock made in
     * startWakeLock.
     */
    public static final String TAG = EVAFirebaseMessagingService.class.getSimpleName();
    /**
     * Holds atomic ids whose database insert has not happened yet. It stops a second copy of a
     * push that arrives during that window. Each id is removed after its successful save, so
     * afterwards only the stored rows block duplicates.
     */
    public static List receivedAtomicList = new ArrayList<>();
    /**
     * Vibrator currently driving a pattern, or null; each new pattern first calls releaseVibration
     * so an older one is cancelled, and the field is set to null when no vibration is wanted.
     */
    public static Vibrator mVibration;
    /**
     * Last ringtone started by either sound path; kept static so stopPlaySound and the next alarm
     * can stop it before another one plays.
     */
    public static Ringtone ringtone = null;
    /**
     * Alarm-usage attributes applied only in playSoundIfNeed, so that ringtone plays on the alarm
     * audio stream rather than the notification stream.
     */
    public static final AudioAttributes alarmAudioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    public static String atomicId = "";
    /**
     * Id of the placeholder posted by showNotification, or null when none is tracked;
     * showNotification reuses it, and dismissLastNotification cancels it and resets it to null.
     */
    @Nullable
    public static Integer sCurrentNotificationId = null;
    /**
     * Whether startForeground has succeeded on this instance; it makes startForegroundIfRequired
     * run at most once and turns stopForegroundSafe into a no-op when nothing was started.
     */
    public volatile boolean foregroundStarted = false;

    // WakeLock for temporary sound playback
    public static PowerManager.WakeLock soundWakeLock = null;

    /**
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Each stage has its own try block, so a failure in one stage still lets a later stage, or
        // the outer fallback, process the push.
        try {
            Bundle bundle = null;
            // Only a non-empty data payload becomes a Bundle; a message without data leaves bundle
            // null and only logs a warning.
            if (remoteMessage.getData().isEmpty() == false) {
                Map<String, String> params = remoteMessage.getData();
                LogWrapper.i(TAG, "Message data payload: " + params);
                bundle = new Bundle();
                // FROM set to FCM makes unpackPush record the FCM push date and pick the FCM
                // suffix for push-test keys; another source value, WSS, is handled differently
                // there.
                bundle.putString("FROM", "FCM");
                Set<String> keySet = params.keySet();
                // Every data entry is copied as a string, so later code reads all values, numbers
                // and booleans included, with getString and parses them itself.
                for (String key : keySet) {
                    bundle.putString(key, params.get(key));
                }
            }
            if (bundle != null) {
                LogWrapper.i(TAG, "Processing FCM message with atomic_id: " + bundle.getString("atomic_id"));

                // Show notification immediately (with its own error handling)
                try {
                    // The placeholder is shown before any database or network work so the user
                    // sees something at once; generateAlarmNotification later cancels it through
                    // dismissLastNotification.
                    showNotification(bundle);
                } catch (Exception e) {
                    LogWrapper.e(TAG, "Error showing notification", e);
                }

                // Schedule background processing instead of direct processing
                try {
                    // schedulePushProcessing already has its own fallback, so this catch only
                    // handles what escapes it, by running unpackPush at once.
                    schedulePushProcessing(bundle);
                } catch (Exception e) {
                    LogWrapper.e(TAG, "Error scheduling push processing", e);
                    // If work scheduling fails, try direct processing as fallback
                    unpackPush(getApplicationContext(), bundle);
                }
            } else {
                LogWrapper.w(TAG, "No extras found in FCM message");
            }
        } catch (Exception e) {
            // Reached only if something outside the inner try blocks throws; the Bundle is rebuilt
            // from the payload because the first one may not have been built.
            LogWrapper.e(TAG, "Critical error in onMessageReceived", e);
            // Try to process push directly as last resort
            if (remoteMessage.getData() != null && !remoteMessage.getData().isEmpty()) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("FROM", "FCM");
                    Map<String, String> params = remoteMessage.getData();
                    Set<String> keySet = params.keySet();
                    for (String key : keySet) {
                        bundle.putString(key, params.get(key));
                    }
                    unpackPush(getApplicationContext(), bundle);
                } catch (Exception fallbackException) {
                    LogWrapper.e(TAG, "Fallback processing also failed", fallbackException);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O the service tries to enter the foreground as soon as it is created;
        // startForegroundIfRequired logs failures and returns, so creation goes on either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundIfRequired();
    }

    /**
     * Schedule push processing work using WorkManager
     */
    public final void schedulePushProcessing(Bundle bundle) {
        try {
            // Only these keys reach the job, so any other payload entry, such as message, is left
            // out. The defaults mirror those in unpackPush: for example, a missing type becomes
            // "-1", which unpackPush treats as unknown and never records as a received push.
            Data inputData = new Data.Builder()
                    .putString("alarm_id", bundle.getString("alarm_id"))
                    .putString("atomic_id", bundle.getString("atomic_id"))
                    .putString("user_id", bundle.getString("user_id", ""))
                    .putString("push_id", bundle.getString("push_id"))
                    .putString("FROM", bundle.getString("FROM", ""))
                    .putString("location_id", bundle.getString("location_id"))
                    .putString("sound", bundle.getString("sound"))
                    .putString("type", bundle.getString("type", "-1"))
                    .putString("kind", bundle.getString("kind", "0"))
                    .putString("critical", bundle.getString("critical", "false"))
                    .putString("data", bundle.getString("data", null))
                    .build();

            // Expedited so the job may run promptly; when the app has no expedited quota left, it
            // runs as ordinary work instead of being rejected.
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PushProcessingWorker.class)
                    .setInputData(inputData)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build();

            WorkManager workManager = WorkManager.getInstance(getApplicationContext());
            if (workManager != null) {
                workManager.enqueue(workRequest);
                LogWrapper.i(TAG, "Push processing work scheduled successfully");
            } else {
                LogWrapper.e(TAG, "WorkManager not available, falling back to direct processing");
                // Fallback to direct processing if WorkManager is not available
                processPushDirectly(bundle);
            }
        } catch (Exception e) {
            // Any failure while building or enqueuing falls back to processPushDirectly, so the
            // push is still handled inside this process.
            LogWrapper.e(TAG, "Error scheduling push processing work", e);
            // Fallback to direct processing if work scheduling fails
            processPushDirectly(bundle);
        }
    }

    /**
     * Fallback method to process push directly when WorkManager is unavailable
     */
    public final void processPushDirectly(Bundle bundle) {
        try {
            LogWrapper.i(TAG, "Processing push directly without WorkManager");

            // Post delayed to the main looper; unpackPush does the work on its own thread
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    unpackPush(getApplicationContext(), bundle);
                } catch (Exception e) {
                    LogWrapper.e(TAG, "Error in direct push processing", e);
                }
            }, 1000);

        } catch (Exception e) {
            // Reached only if creating the Handler or posting fails; unpackPush is then called
            // straight away, with no delay.
            LogWrapper.e(TAG, "Error setting up direct push processing", e);
            // Last resort - try immediate processing
            unpackPush(getApplicationContext(), bundle);
        }
    }

    /**
     * Public method for background processing.
     * Can be called from background threads or services
     */
    public static void unpackPush(Context context, Bundle bundle) {
        // A null bundle is the only case rejected before the worker thread starts.
        if (bundle == null) {
            LogWrapper.e(TAG, "NO EXTRAS");
            return;
        }

        // Process push in background thread
        Thread thread = new Thread(() -> {
            // Start 2-minute wake lock immediately when push processing begins
            startWakeLock(context);
            // Values are read inside the thread from the Bundle that was passed in; the lambda
            // keeps a reference rather than a copy, so callers should not change the Bundle
            // afterwards.
            String alarmId = bundle.getString("alarm_id");
            // atomic_id identifies one push; together with alarm_id and the push type it forms the
            // deduplication key checked below.
            String atomicId = bundle.getString("atomic_id");
            String user_id = bundle.getString("user_id", "");
            String push_id = bundle.getString("push_id");
            String sourceFrom = bundle.getString("FROM", "");
            String location_id = bundle.getString("location_id");
            String sound = bundle.getString("sound");
            // Defaults used when a key is missing or parsing fails: type -1, kind 0, critical
            // false.
            int typei = -1;
            int kindi = 0;
            boolean critical = false;
            // Parsing stops at the first bad value, so earlier fields keep their parsed values and
            // later ones keep the defaults. For example, type "3", kind "x", critical "true" gives
            // typei 3, kindi 0 and critical false. Boolean.parseBoolean never throws; anything
            // other than a case-insensitive "true" gives false.
            try {
                String type = bundle.getString("type", "-1");
                typei = Integer.parseInt(type);
                String kind = bundle.getString("kind", "0");
                kindi = Integer.parseInt(kind);
                String criticalVal = bundle.getString("critical", "false");
                critical = Boolean.parseBoolean(criticalVal);
            } catch (Exception e) {
                LogWrapper.w(TAG, "Error parsing push data", e);
            }

            // Wait for app initialization with 2-minute timeout
            long initWaitStart = System.currentTimeMillis();
            // Polls once a second until the application reports that init is complete; after more
            // than 120000 ms (two minutes) the push is dropped with only a log line. Interrupts
            // are ignored and the loop keeps waiting.
            while (!EVApplication.mInstance.isInitComplete()) {
                if (System.currentTimeMillis() - initWaitStart > 120000) {
                    LogWrapper.e(TAG, "unpackPush: init not ready after 120s, aborting");
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            // Records when the last push arrived from each source. For WSS pushes, push_id
            // replaces atomic_id when present, so the dedup key and the stored row use it instead.
            if ("FCM".equals(sourceFrom)) {
                EVApplication.mInstance.setGooglePushDate(EVAUtils.getCurrentTime());
            } else if ("WSS".equals(sourceFrom)) {
                if (!TextUtils.isEmpty(push_id)) {
                    atomicId = push_id;
                }
                EVApplication.mInstance.setEvalarmPushDate(EVAUtils.getCurrentTime());
            }

            // Alarm pushes carry alarm_id; anything without one is treated as a push test in the
            // else branch.
            if (alarmId != null) {
                // Wait up to 30 seconds for the session
                long sessionWaitStart = System.currentTimeMillis();
                NetSession session = null;
                // Polls the connection every 500 ms for a session and gives up after about 30
                // seconds, dropping the push. If the connection is null, the loop never runs and
                // session stays null, so the block below is skipped and nothing is stored.
                while ((EVApplication.mInstance.getConnection() != null)) {
                    session = EVApplication.mInstance.getConnection().getSession();
                    if (session != null) {
                        break;
                    }
                    if (System.currentTimeMillis() - sessionWaitStart > 30000) {
                        return;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                }

                if (EVApplication.mInstance.getConnection() != null && session != null) {
                    NetSessionSettings userSettings = session.userSettings;
                    // equalsLocation is true only when the user's current location id equals the
                    // push's location_id; a missing settings object or location leaves it false.
                    boolean equalsLocation = false;
                    if (userSettings != null) {
                        String currentLocationId = userSettings.location;
                        if (currentLocationId != null) {
                            equalsLocation = currentLocationId.equals(location_id);
                        }
                    }
                    // push type 3 is an external alarm
                    boolean isExternalAlarm = typei == 3;
                    EVADatabaseHelper dbHelper = EVApplication.mInstance.getDatabaseHelper();
                    try {
                        // Looks for a stored push with the same atomic id, alarm id and push type;
                        // for example, the same atomic id arriving with type 3 and then type 1
                        // counts as two different pushes.
                        final BaseDaoImpl<DbPushNotification, Long> pushDao = (EVABaseDaoImpl) dbHelper.getDao(DbPushNotification.class);
                        Where<DbPushNotification, Long> where = pushDao.queryBuilder().where();
                        where.eq("atomic_id", atomicId);
                        where.and().eq("alarm_id", alarmId);
                        where.and().eq("push_type", typei);
                        long alarmCount;
                        boolean isNewPush;
                        // The count, the list check and the add all happen under one lock. If two
                        // threads handle the same atomic id at once, only the first passes; the
                        // second finds the id in the list and takes the existing-push branch.
                        synchronized (receivedAtomicList) {
                            alarmCount = where.countOf();
                            isNewPush = alarmCount == 0 && receivedAtomicList.contains(atomicId) == false;
                            if (isNewPush) {
                                receivedAtomicList.add(atomicId);
                            }
                        }
                        if (isNewPush) {

                            // A received-push row is written only for a known type whose location
                            // matches the user's location, or for an external alarm whatever its
                            // location.
                            if (typei != -1 && (equalsLocation || isExternalAlarm)) {
                                DbReceivedPush receivedPush = new DbReceivedPush(alarmId, atomicId, isExternalAlarm, new Date(EVAUtils.getCurrentTime()));
                                Dao<DbReceivedPush, Long> receivedPushDao = dbHelper.getDao(DbReceivedPush.class);
                                receivedPushDao.createOrUpdate(receivedPush);
                            }
                            LogWrapper.e(TAG, "saving push to db: " + atomicId + " alarm: " + alarmId);
                            DbPushNotification pushNotification = new DbPushNotification(atomicId, new Date(EVAUtils.getCurrentTime()), user_id, typei, kindi, critical, alarmId, sound, sourceFrom);
                            // The row is saved before loadAlarmFromTAS and the sync, so once the
                            // id leaves the list a later copy of the same push already finds it in
                            // the count above.
                            pushDao.createIfNotExists(pushNotification);
                            // loadAlarmFromTAS returns at once and does its network work on its
                            // own executor thread, so forceSync runs without waiting for the alarm
                            // to be fetched.
                            loadAlarmFromTAS(alarmId, isExternalAlarm, context);
                            SyncAdapter.forceSync(context, "ALARM:" + alarmId, TAG);
                            synchronized (receivedAtomicList) {
                                receivedAtomicList.remove(atomicId);
                            }
                        } else {
                            // A duplicate still starts a sync, tagged PUSH: plus the atomic id,
                            // but it creates no row and fetches no alarm.
                            LogWrapper.e(TAG, "pushExisting: " + atomicId);
                            SyncAdapter.forceSync(context, "PUSH:" + atomicId, TAG);
                        }
                    } catch (Throwable e) {
                        // Any failure, including an Error, removes the id from the list so that a
                        // later delivery of the same push can try again.
                        LogWrapper.e(TAG, "DB error in unpackPush", e);
                        synchronized (receivedAtomicList) {
                            receivedAtomicList.remove(atomicId);
                        }
                    }
                }
            } else {
                LogWrapper.i(TAG, "No Alarm push");
                // For push tests, data holds a key; the test entry is the key plus one suffix for
                // FCM and another for any other source. That entry is removed, then
                // ReceivePushTest is posted with the source.
                String uuid = bundle.getString("data");
                if (!TextUtils.isEmpty(uuid)) {
                    EVApplication.mInstance.removeKeyFromPushTestList(uuid + (sourceFrom.equals("FCM") ? ":GOOGLE" : ":EVALARM"));
                    EVApplication.mInstance.getEventBus().post(new Event.ReceivePushTest(sourceFrom));
                }
            }
        });
        // Each call starts a new thread. Calls are not queued, and the only coordination between
        // concurrent pushes is the dedup lock.
        thread.start();
    }

    /**
     * Start wake lock for push processing
     */
    public static void startWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl;
        // From Android 8.1 a partial lock keeps only the CPU running; older versions use a full
        // lock, which also keeps the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            wl = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE,
                    TAG
            );
        } else {
            wl = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE,
                    TAG
            );
        }

        // The lock is not stored anywhere; the timeout releases it after 120000 ms, so each push
        // holds its own lock for at most two minutes.
        wl.acquire(120000); // 2 minutes
    }

    /**
     * Load alarm from TAS
     */
    public static void loadAlarmFromTAS(final String alarmId, final boolean isExternal, Context context) {
        // A new single-thread executor is created per call; shutdown right after execute lets the
        // queued task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            final WSITenantsApplicationServer wsTAS = WebServicesFactory.getInstance().getWsTas();
            // Network work runs only when there is a web service and a session with an id that is
            // not stolen; otherwise the task ends and nothing is fetched.
            if (wsTAS != null && EVApplication.mInstance.getConnection() != null && EVApplication.mInstance.getConnection().getSession() != null && EVApplication.mInstance.getConnection().getSession().id != null && !EVApplication.mInstance.getConnection().isSessionStolen()) {
                try {
                    // Session information is requested first. A 409 or 404 response stops the
                    // load, while any other error is printed and the alarm fetch still goes ahead.
                    wsTAS.sessionInformation(EVApplication.mInstance.getConnection().getSession().id);
                } catch (RetrofitError err) {
                    if (err.getResponse() != null && (err.getResponse().getStatus() == 409 || err.getResponse().getStatus() == 404))
                        return;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                try {
                    EVADatabaseHelper dbHelper = EVApplication.mInstance.getDatabaseHelper();
                    EVABaseDaoImpl<DbAlarmContactLists, Long> alarmContactsDao = (EVABaseDaoImpl<DbAlarmContactLists, Long>) dbHelper.getDao(DbAlarmContactLists.class);
                    EVABaseDaoImpl<DbHiddenAlarm, Long> alarmHiddenDao = (EVABaseDaoImpl<DbHiddenAlarm, Long>) dbHelper.getDao(DbHiddenAlarm.class);
                    final BaseDaoImpl<DbLocationSettings, Long> locationSettingsDao = (EVABaseDaoImpl) dbHelper.getDao(DbLocationSettings.class);
                    // First stored location settings row, or null when none exists; it is passed
                    // in to select the converter used for saving.
                    DbLocationSettings userLocationSettings = locationSettingsDao.queryBuilder().queryForFirst();
                    ModelConverter currentLocationConverter = ModelConverter.getLocalizableInstance(userLocationSettings);
                    final EVABaseDaoImpl<DbPushNotification, Long> pushDao = (EVABaseDaoImpl<DbPushNotification, Long>) dbHelper.getDao(DbPushNotification.class);

                    String userId = "", role = null;

                    // User id and role come from the session. A missing part raises
                    // NullPointerException, which is caught, leaving userId empty and role null.
                    try {
                        userId = EVApplication.mInstance.getConnection().getSession().userSettings.id;
                        role = EVApplication.mInstance.getConnection().getSession().userSettings.role;
                    } catch (NullPointerException npe) {
                        LogWrapper.w(TAG, "getUserID", npe);
                    }
                    if (userLocationSettings == null) {
                        userLocationSettings = locationSettingsDao.queryBuilder().queryForFirst();
                    }

                    NetResponseHandler responseHandler = new NetResponseHandler();
                    // External alarms (push type 3) and internal alarms are fetched from different
                    // endpoints, and each fetched alarm is flagged gotPush before it is saved.
                    if (isExternal) {
                        NetSingleExternalAlarmGet alarmGetById = wsTAS.getExternalAlarmById(alarmId);
                        if (alarmGetById != null) {
                            NetExternalAlarmGet externalAlarmGet = alarmGetById.alarm;
                            if (externalAlarmGet != null) {
                                externalAlarmGet.gotPush = true;
                                responseHandler.saveExternalAlarmObject(externalAlarmGet, currentLocationConverter, pushDao, dbHelper);
                            }
                        }
                    } else {
                        // saveAlarmObject takes a list, so the single internal alarm is wrapped in
                        // a one-item NetAlarmGetsList.
                        NetAlarmGetsList internalAlarmsGet = new NetAlarmGetsList();
                        NetSingleInternalAlarmGet alarmGetById = wsTAS.getAlarmById(alarmId);
                        if (alarmGetById != null) {
                            NetInternalAlarmGet alarmGet = alarmGetById.alarm;
                            if (alarmGet != null) {
                                alarmGet.gotPush = true;
                                List<NetInternalAlarmGet> alarmsList = new ArrayList<>();
                                alarmsList.add(alarmGetById.alarm);
                                internalAlarmsGet.setItemsList(alarmsList);
                                responseHandler.saveAlarmObject(internalAlarmsGet.getItemsList(), userLocationSettings, currentLocationConverter, pushDao, userId, dbHelper, alarmContactsDao, alarmHiddenDao, role, false);
                            }
                        }
                    }
                    // After saving, a sticky sync-completed event is posted so that subscribers
                    // registering later still receive it. Then the two SyncAdapter steps run in
                    // this order, with the same database helper and web service.
                    EVApplication.mInstance.getEventBus().postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncCompleted("")));
                    SyncAdapter.startNotificationForPendingPushes(dbHelper, wsTAS, context, EVApplication.mInstance.getEventBus());
                    SyncAdapter.sendReceivedPushMessage(dbHelper, wsTAS);
                } catch (Throwable throwable) {
                    // Errors are printed and swallowed; the caller has already returned, so no
                    // failure is reported back.
                    throwable.printStackTrace();
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Builds the full alarm notification for a stored push. It returns early when notifications
     * are blocked, the alarm is null, or the push was already processed. Otherwise it plays the
     * sound, vibrates, removes the placeholder and posts Event.NewAlarm.
     */
    public static void generateAlarmNotification(Context context, DbPushNotification pushNotification, DbAlarm alarm) {
        LogWrapper.e(TAG, "NOTIFICATION STARTED TO CREATE");
        if (!canShowNotificationsStatic(context)) {
            LogWrapper.w(TAG, "Cannot show alarm notification - permissions or settings not granted");
            return;
        }
        // isPushProcessed makes repeated calls for the same push return here once the first call
        // has marked it.
        if (alarm == null || PushNotificationController.isPushProcessed(EVApplication.mInstance.getDatabaseHelper(), pushNotification)) {
            LogWrapper.e(TAG, "generateAlarmNotification NOT need to show : " + pushNotification);
            return;
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // The push is marked processed before anything is built, so a failure later in this
            // method does not lead a retry to show it again; a failure to mark is only logged.
            PushNotificationController.markPushAsProcessed(EVApplication.mInstance.getDatabaseHelper(), pushNotification, context);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "marking push as done", e);
        }
        // A completed alarm (kind 3) from the current user is marked processed but gets no
        // notification, no sound and no NewAlarm event.
        if (pushNotification.kind == 3 && EVApplication.mInstance.getConnection().getSession().userSettings.id.equals(pushNotification.userId)) {
            // No notification for completed alarms of the current user
            return;
        }
        // The notification id comes from the push itself, and an existing notification with that
        // id is cancelled first unless this is a missed-person push (type 2).
        final int notificationId = pushNotification.getNotificationID();

        // push type 2 is a missed person push
        if (pushNotification.pushType != 2)
            dismissNotification(context, notificationId);

        // The channel id is built from two localized strings, so it changes with the app language.
        String channelId = context.getString(R.string.app_name) + " - " + context.getString(com.telrinix.evalarm.prod.R.string.accessibility_silent_alarm);

        // Create/update notification channel for silent alarms (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
            NotificationChannel existingChannel = mNotificationManager.getNotificationChannel(channelId);
            boolean needsChannelUpdate = false;
            if (existingChannel != null) {
                // Check if channel needs update: should be silent, no vibration, but should bypass DND
                if (existingChannel.getSound() != null || existingChannel.shouldVibrate() || !existingChannel.canBypassDnd()) {
                    needsChannelUpdate = true;
                }
            } else {
                needsChannelUpdate = true;
            }
            // The app cannot change a channel's sound, vibration or DND bypass after creating it.
            // A channel that has a sound, vibrates or cannot bypass DND is therefore deleted and
            // created again with silent settings.
            if (needsChannelUpdate) {
                if (existingChannel != null) {
                    mNotificationManager.deleteNotificationChannel(channelId);
                }
                // High importance and DND bypass keep the notification prominent, while sound and
                // vibration stay off on the channel because this method plays the ringtone and
                // vibration itself.
                NotificationChannel mChannel = new NotificationChannel(channelId, context.getString(com.telrinix.evalarm.prod.R.string.alarm_notification_channel) + " \u2022 Silent", NotificationManager.IMPORTANCE_HIGH);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mChannel.enableLights(true);
                mChannel.enableVibration(false);
                mChannel.setSound(null, null);
                mChannel.setBypassDnd(true);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        Intent notificationIntent;
        // Missed-person pushes (type 2) open their own screen with the push attached, and all
        // others open the alarm details for the alarm id. The action is then suffixed with the
        // atomic id because the PendingIntent below always uses request code 0. Equal intents
        // would make the system return the existing PendingIntent with its old extras.
        if (pushNotification.pushType == 2) {
            notificationIntent = MissedPersonNotificationActivity_.intent(EVApplication.mInstance).fromNotification(true).push(pushNotification).notificationId(1).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).get();
        } else {
            notificationIntent = AlarmDetailsActivity_.intent(context).alarmId(pushNotification.alarmId).fromNotification(true).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).get();
        }

        // Make the intent unique per push
        notificationIntent.setAction("com.telrinix.evalarm.prod.NOTIFICATION_ALARM_DETAILS." + pushNotification.atomicId);

        // kind 2 is an updated alarm and keeps the alarm type as title
        String title = alarm.alarmTypeName;
        if (pushNotification.kind != 2) {
            title = PushNotificationController.getPushStateString(context, pushNotification, alarm.alarmTypeName);
        }
        String message = getNotificationSubtitle(context, pushNotification, alarm);

        // Before Android O the channel id is ignored, so an empty string is passed. The badge
        // number is the count of unread alarms from the database.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, Build.VERSION.SDK_INT >= 26 ? channelId : "")
                .setSmallIcon(com.telrinix.evalarm.prod.R.drawable.ic_launcher_transparent)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setNumber(EVApplication.mInstance.getDatabaseHelper().getUnreadAlarmsBadgeCount());

        // Old versions have no channels, so silence is set on the notification itself; sound and
        // vibration are produced further down instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder.setDefaults(0)
                    .setSound(null)  // Explicitly set to null
                    .setVibrate(new long[0])  // Empty array to ensure no vibration
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSilent(true)  // Make it silent
                    .setOnlyAlertOnce(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ requires explicit immutability flag
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE));
        } else {
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0));
        }
        // The timestamp is the alarm's last update time, not the time the push arrived;
        // auto-cancel removes the notification when it is tapped.
        mBuilder.setLights(Color.RED, 500, 500).setAutoCancel(true).setWhen(alarm.updatedAt.getTime());
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message).setBigContentTitle(title);
        mBuilder.setStyle(bigTextStyle);

        // Check if this is our own alarm (created by current user) or a completed alarm from current user
        boolean isOwnAlarm = false;
        // An error while reading the session leaves isOwnAlarm false, so the alarm is treated as
        // someone else's and may ring.
        try {
            // kind 1 is a created alarm, kind 3 a completed one
            if (pushNotification.kind == 1 ||
                    pushNotification.kind == 3) {
                if (EVApplication.mInstance.getConnection().getSession().userSettings.id.equals(pushNotification.userId)) {
                    isOwnAlarm = true;
                }
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "database", e);
        }
        // Cancels the placeholder posted by showNotification, since the full notification is about
        // to replace it.
        dismissLastNotification(context);
        // getIdentifier looks up a raw resource named after the sound without .wav, so "siren.wav"
        // maps to raw resource siren; an unknown name gives id 0.
        int soundId = context.getResources().getIdentifier(pushNotification.soundName.replace(".wav", ""), "raw", context.getPackageName());
        Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundId);

        // Sound plays only when all of these hold: the sound name does not contain sl.wav, the
        // alarm is not the user's own new or completed one, its sound state is LOUD, and it is not
        // an update (kind 2) made by the current user.
        if (!pushNotification.soundName.contains("sl.wav") && !isOwnAlarm && alarm.alarmSoundState == DbAlarm.AlarmSoundState.LOUD && !(!TextUtils.isEmpty(pushNotification.userId) && pushNotification.userId.equals(EVApplication.mInstance.getConnection().getUserId()) && pushNotification.kind == 2)) {
            // Critical pushes call setupSoundForNotification with 0 during a call and with 1
            // otherwise; normal pushes call it only during a call, with 0.
            if (pushNotification.critical) {
                EVApplication.mInstance.setupSoundForNotification(context, isCallActive(context) ? 0 : 1);
            } else if (isCallActive(context)) {
                EVApplication.mInstance.setupSoundForNotification(context, 0);
            }
            try {
                // An earlier ringtone is stopped first so that two alarm sounds do not overlap;
                // the new one then replaces the shared static reference.
                if (ringtone != null && ringtone.isPlaying()) {
                    try {
                        ringtone.stop();
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "StopPlayer", e);
                    }
                }
                ringtone = RingtoneManager.getRingtone(context, soundUri);
                ringtone.play();
            } catch (Throwable e) {
                LogWrapper.e(TAG, "playSound", e);
            }
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Cancels any running pattern before a fresh Vibrator handle is taken.
        releaseVibration();
        mVibration = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
        // vibrationNeed is true for the LOUD or VIBRATE sound states unless the sound is silent.
        // On top of that, the device must not be in silent ringer mode, unless the push is
        // critical.
        boolean vibrationNeed = (alarm.alarmSoundState == DbAlarm.AlarmSoundState.LOUD || alarm.alarmSoundState == DbAlarm.AlarmSoundState.VIBRATE) && !pushNotification.soundName.contains("sl.wav");
        if (!pushNotification.soundName.contains("sl.wav") && mVibration != null && vibrationNeed && mVibration.hasVibrator() && ((audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) || pushNotification.critical)) {
            // Patterns alternate wait and vibrate times in ms. The default is three 500 ms pulses
            // with 250 ms gaps, 2000 ms in all; a new alarm (kind 1) gets four 750 ms pulses, 4000
            // ms in all. Repeat index -1 plays the pattern once.
            long[] pattern = {0, 500, 250, 500, 250, 500};
            if (pushNotification.kind == 1) {
                pattern = new long[]{0, 750, 250, 750, 250, 750, 250, 750, 250};
            }
            try {
                mVibration.vibrate(pattern, -1);
            } catch (Throwable e) {
                LogWrapper.e(TAG, "vibrate", e);
            }
        } else {
            // Clearing the field leaves releaseVibration nothing to cancel later.
            mVibration = null;
        }
        if (mNotificationManager != null) {
            try {
                // The custom layout shows the same title and text; if building it fails, the
                // standard content set above is kept.
                RemoteViews contentView = new RemoteViews(context.getPackageName(), com.telrinix.evalarm.prod.R.layout.notification_layout);
                contentView.setImageViewResource(com.telrinix.evalarm.prod.R.id.image, com.telrinix.evalarm.prod.R.drawable.ic_launcher_transparent);
                contentView.setTextViewText(com.telrinix.evalarm.prod.R.id.title, title);
                contentView.setTextViewText(com.telrinix.evalarm.prod.R.id.text, message);
                mBuilder.setContent(contentView);
            } catch (Throwable throwable) {
                LogWrapper.e(TAG, "contentView", throwable);
            }

            // Posting under the push's id replaces any notification already shown with that id.
            mNotificationManager.notify(notificationId, mBuilder.build());

            // Post event for custom notification handling if needed
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Pre-O devices also get a ShowCustomNotification event carrying the push and the
                // alarm.
                EVApplication.mInstance.getEventBus().post(new Event.ShowCustomNotification(pushNotification, alarm));
            }
        }
        boolean isSos = false;
        // Every kind except completed posts NewAlarm, and the flag is true only for push type 3;
        // for example, kind 1 with type 3 posts NewAlarm(true).
        if (pushNotification.kind != 3) {
            if (pushNotification.pushType == 3) {
                isSos = true;
            }
            EVApplication.mInstance.getEventBus().post(new Event.NewAlarm(isSos));
        }
        LogWrapper.e(TAG, "NOTIFICATION CREATED");
    }

    /**
     * Non-update pushes show the first non-empty value of location, message, or the created-by
     * phrase with the initiator name. Updates (kind 2) show the update template filled with the
     * list from buildLastChanges.
     */
    public static String getNotificationSubtitle(Context context, DbPushNotification pushNotification, DbAlarm alarm) {
        String alarmStarter = context.getString(com.telrinix.evalarm.prod.R.string.alarm_created_by_phrase_template_parentheses, alarm.initiatorName);
        if (pushNotification.kind != 2) {
            if (!TextUtils.isEmpty(alarm.location)) {
                return alarm.location;
            }
            if (!TextUtils.isEmpty(alarm.message)) {
                return alarm.message;
            }
            return alarmStarter;
        }
        return context.getString(com.telrinix.evalarm.prod.R.string.notification_update_alarm, buildLastChanges(context, alarm));
    }

    @NonNull
    public static String buildLastChanges(Context context, DbAlarm alarm) {
        // Joins the labels of the changed fields with "; ". Attachment is appended last without a
        // separator, so the trailing trim applies only when attachment did not change. For
        // example, message and location changed gives "a; b; ", trimmed to "a; b"; if nothing
        // changed, the result is an empty string.
        StringBuilder stringBuilder = new StringBuilder();
        if (alarm.alarmMessage_changed) {
            stringBuilder.append(context.getString(com.telrinix.evalarm.prod.R.string.sos_message)).append("; ");
        }
        if (alarm.alarmLevelsList_changed) {
            stringBuilder.append(context.getString(com.telrinix.evalarm.prod.R.string.alarm_level)).append("; ");
        }
        if (alarm.alarmLocation_changed) {
            stringBuilder.append(context.getString(com.telrinix.evalarm.prod.R.string.alarm_location)).append("; ");
        }
        if (alarm.infoItemsList_changed) {
            stringBuilder.append(context.getString(com.telrinix.evalarm.prod.R.string.alarm_info)).append("; ");
        }
        if (alarm.attachment_changed) {
            stringBuilder.append(context.getString(com.telrinix.evalarm.prod.R.string.alarm_details_attachment_title));
        }
        String result = stringBuilder.toString();
        if (result.endsWith("; ")) {
            return result.substring(0, result.length() - 2);
        }
        return result;
    }

    /**
     * Check if there is an active phone call.
     */
    public static boolean isCallActive(Context context) {
        // Only MODE_IN_CALL counts; ringing, in-communication and every other audio mode are
        // reported as no call.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    public static void playSoundIfNeed(final Context c, final DbPushNotification pushNotification) {
        // The database lookup runs on a one-off executor thread; playback and vibration are then
        // posted to the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Resolve raw sound URI from the push sound name
                int soundId = c.getResources().getIdentifier(
                        pushNotification.soundName.replace(".wav", ""),
                        "raw", c.getPackageName()
                );
                // Same raw lookup as in generateAlarmNotification; soundId stays 0 when no
                // resource matches, which skips the sound below.
                final Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" + c.getPackageName() + "/" + soundId);

                // Get alarm and determine if we own it
                boolean isOwnAlarm = false;

                Dao<DbAlarm, Long> alarmDao = EVApplication.mInstance.getDatabaseHelper().getDao(DbAlarm.class);
                // The alarm is read fresh from the database by its id, and the first match is
                // used.
                final DbAlarm alarm = alarmDao.queryBuilder().where().eq("id", pushNotification.alarmId).queryForFirst();

                // An own alarm here means a created or completed alarm whose push user id matches
                // the session user; unlike generateAlarmNotification, updates made by the user
                // still ring.
                if ((alarm != null) && (pushNotification.kind == 1 || pushNotification.kind == 3)) {
                    if (EVApplication.mInstance.getConnection().getSession().userSettings.id.equals(pushNotification.userId)) {
                        isOwnAlarm = true;
                    }
                }

                boolean vibrationNeed = (alarm.alarmSoundState == DbAlarm.AlarmSoundState.LOUD || alarm.alarmSoundState == DbAlarm.AlarmSoundState.VIBRATE) && !pushNotification.soundName.contains("sl.wav");
                // Copied into final locals so the main-thread lambda can capture them.
                final boolean finalIsOwnAlarm = isOwnAlarm;
                final boolean finalVibrationNeed = vibrationNeed;

                Handler handler = new Handler(Looper.getMainLooper());
                // Everything from here on runs on the main thread.
                handler.post(() -> {
                    AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

                    // Play sound (skip if this is our own alarm or sound state is not loud)
                    if (!finalIsOwnAlarm && alarm.alarmSoundState == DbAlarm.AlarmSoundState.LOUD && soundId != 0) {
                        if (pushNotification.critical) {
                            boolean isCall = isCallActive(c);
                            if (!isCall) {
                                EVApplication.mInstance.setupSoundForNotification(c, 1);
                            }
                        }

                        // Sound needs a critical push, normal ringer mode, or API 36 or higher; on
                        // API 36 or higher the ringer mode is not checked at all.
                        if (pushNotification.critical || (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) || Build.VERSION.SDK_INT >= 36) {
                            // Acquire a wake lock while the sound plays
                            try {
                                // Any older sound lock is released before a new 30-second partial
                                // lock is taken, so soundWakeLock holds at most one lock;
                                // stopPlaySound releases it early.
                                releaseSoundWakeLock();
                                PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
                                if (pm != null) {
                                    soundWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EVAlarm:PushAlarmSound");
                                    long duration = 30000L; // 30 seconds safety timeout
                                    soundWakeLock.acquire(duration);
                                }
                            } catch (Throwable e) {
                                LogWrapper.e(TAG, "WakeLock acquire", e);
                            }

                            try {
                                if (ringtone != null && ringtone.isPlaying()) {
                                    ringtone.stop();
                                }
                            } catch (Throwable e) {
                                LogWrapper.e(TAG, "StopPlayer", e);
                            }

                            // A call active at this point switches the setup to 0, even for a
                            // critical push that was given 1 above.
                            if (isCallActive(c)) {
                                EVApplication.mInstance.setupSoundForNotification(c, 0);
                            }

                            try {
                                ringtone = RingtoneManager.getRingtone(c, soundUri);
                                // The alarm usage attributes are set before play;
                                // generateAlarmNotification plays with the ringtone's default
                                // attributes instead.
                                ringtone.setAudioAttributes(alarmAudioAttributes);
                                ringtone.play();
                            } catch (Throwable e) {
                                LogWrapper.e(TAG, "playsound", e);
                            }
                        }
                    }

                    // Vibration
                    releaseVibration();
                    // Vibration follows the same rules and patterns as in
                    // generateAlarmNotification, and it runs whether or not the sound played.
                    mVibration = (Vibrator) c.getSystemService(VIBRATOR_SERVICE);
                    if (!pushNotification.soundName.contains("sl.wav") && mVibration != null && finalVibrationNeed && mVibration.hasVibrator() &&
                            ((audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) || pushNotification.critical)) {
                        long[] pattern = {0, 500, 250, 500, 250, 500};
                        if (pushNotification.kind == 1) {
                            pattern = new long[]{0, 750, 250, 750, 250, 750, 250, 750, 250};
                        }
                        try {
                            mVibration.vibrate(pattern, -1);
                        } catch (Throwable e) {
                            LogWrapper.e(TAG, "vibrate", e);
                        }
                    } else {
                        mVibration = null;
                    }
                });
            } catch (Throwable e) {
                // Any failure before the post ends the task with only a printed stack trace, and
                // nothing plays or vibrates.
                e.printStackTrace();
            }
        });
        // shutdown lets the queued task run to completion and then frees the thread.
        executor.shutdown();
    }

    public static void dismissAllNotifications(Context context) {
        // Removes every notification this app has posted, the placeholder included, without
        // clearing sCurrentNotificationId or stopping sound or vibration.
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    public static void dismissNotification(Context context, int notificationId) {
        // Vibration stops before the cancel, so dismissing a notification also ends its pattern;
        // the ringtone keeps playing.
        releaseVibration();
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        } catch (Throwable throwable) {
            LogWrapper.e(TAG, "dismissNotification", throwable);
        }
    }

    public static void releaseVibration() {
        try {
            // Cancel, then null, so a second call does nothing.
            if (mVibration != null) {
                mVibration.cancel();
                mVibration = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "releaseVibration", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ringtone and the sound wake lock are left alone here; they are static and can
        // outlive this service instance.
        releaseVibration();
        stopForegroundSafe();
    }

    public static void stopPlaySound() {
        try {
            // The reference is cleared only if the ringtone was playing, while the wake lock is
            // released in every case.
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
                ringtone = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "StopPlaer", e);
        }
        releaseSoundWakeLock();
    }

    public static void releaseSoundWakeLock() {
        try {
            // isHeld is checked because a timed lock may already have expired, and releasing a
            // lock that is not held throws; the field is cleared either way.
            if (soundWakeLock != null && soundWakeLock.isHeld()) {
                soundWakeLock.release();
            }
            soundWakeLock = null;
        } catch (Throwable e) {
            LogWrapper.e(TAG, "WakeLock release", e);
        }
    }

    /**
     * Called when a new FCM token is generated or an existing token is changed.
     */
    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        // An empty token is ignored. A real one is saved through the registration helper with the
        // REGISTER action, and then the foreground state taken in onCreate is dropped.
        if (TextUtils.isEmpty(token)) {
            LogWrapper.e(TAG, "Token is null");
            return;
        }
        EVAFCMRegisterHelper.saveRegistrationIdToDatabase(token, DbFcmRegistrationId.Action.REGISTER);
        stopForegroundSafe();
    }

    public final Uri resolveRawSoundUri(@Nullable final String soundName) {
        // Returns null for a null or empty name, so showNotification can fall back to the default
        // sound; an unknown name yields a URI ending in /0.
        if (TextUtils.isEmpty(soundName)) {
            return null;
        }
        final int sound = getResources().getIdentifier(soundName.replace(".wav", ""), "raw", getPackageName());
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + sound);
    }

    public static void dismissLastNotification(final @NonNull Context c) {
        // Nothing to cancel when no placeholder is tracked; otherwise the id is cancelled and
        // cleared, so the next showNotification picks a fresh id.
        if (sCurrentNotificationId == null) {
            return;
        }
        final NotificationManager nMgr = (NotificationManager) c.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        if (nMgr != null) {
            nMgr.cancel(sCurrentNotificationId);
        }
        sCurrentNotificationId = null;
    }

    public void showNotification(Bundle data) {
        // The placeholder needs notification permission and an atomic_id; a push without atomic_id
        // shows nothing here.
        if (!canShowNotifications()) {
            return;
        }
        if (data.getString("atomic_id") == null)
            return;
        String contentText = data.getString("message", "Alarm");
        // Integer.parseInt throws on a non-numeric kind; the exception reaches onMessageReceived,
        // which logs it and still schedules processing.
        int kind = Integer.parseInt(data.getString("kind", "0"));
        boolean disableSound;
        // A missing sound makes contains throw, which is caught and treated as silent; names
        // containing sl.wav are silent too.
        try {
            String sound = data.getString("sound");
            disableSound = sound.contains("sl.wav");  // For invisible/silent notifications
        } catch (Throwable e) {
            e.printStackTrace();
            disableSound = true;
        }
        Uri soundUri = resolveRawSoundUri(data.getString("sound"));
        if (soundUri == null) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = getString(R.string.app_name);
        // The channel is created only when absent, so its sound is fixed by the first push that
        // creates it. On Android O and up, later pushes with another sound, or a silent one, do
        // not change it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
            AudioAttributes soundAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            NotificationChannel channel = new NotificationChannel(channelId, getString(com.telrinix.evalarm.prod.R.string.alarm_notification_channel), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(!disableSound ? soundUri : null, !disableSound ? soundAttributes : null);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(com.telrinix.evalarm.prod.R.drawable.ic_launcher)
                .setContentTitle(contentText)
                .setContentText(getKind(kind))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                ))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        // Before O the sound is set on each notification, so it follows each push's own sound
        // setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && soundUri != null) {
            notificationBuilder.setSound(!disableSound ? soundUri : null);
        }
        // Reuse the current notification id or create a new one
        final int notificationId = sCurrentNotificationId != null ? sCurrentNotificationId : (int) SystemClock.uptimeMillis();
        // Reusing one id replaces the current placeholder instead of stacking a new one per push.
        // A fresh id is the uptime in ms cast to int, which wraps after about 24.8 days of uptime
        // but is still a valid id.
        sCurrentNotificationId = notificationId;
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public final void startForegroundIfRequired() {
        try {
            // Runs at most once per instance because of foregroundStarted, and a missing
            // NotificationManager skips it entirely.
            if (foregroundStarted) return;
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            String channelId = getString(com.telrinix.evalarm.prod.R.string.notifications) + "sync";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A minimum-importance, silent, private channel for the ongoing notification,
                // created only if it is absent.
                if (nm.getNotificationChannel(channelId) == null) {
                    NotificationChannel ch = new NotificationChannel(
                            channelId,
                            getString(R.string.app_name) + " \u2022 Messaging",
                            NotificationManager.IMPORTANCE_MIN
                    );
                    ch.enableVibration(false);
                    ch.setSound(null, null);
                    ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    nm.createNotificationChannel(ch);
                }
            }
            Notification notification = new NotificationCompat.Builder(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? channelId : "")
                    .setSmallIcon(com.telrinix.evalarm.prod.R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(com.telrinix.evalarm.prod.R.string.alarm_notification_channel))
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSound(null)
                    .setVibrate(new long[0])
                    .build();
            // Fixed id for the ongoing foreground notification. The flag is set only after
            // startForeground returns; any failure is logged and the service stays in the
            // background.
            startForeground(73301, notification);
            foregroundStarted = true;
        } catch (Throwable t) {
            LogWrapper.w(TAG, "Unable to start foreground for MessagingService", t);
        }
    }

    public final void stopForegroundSafe() {
        try {
            // Does nothing unless started; otherwise removes the ongoing notification and resets
            // the flag, also when stopForeground throws.
            if (!foregroundStarted) return;
            stopForeground(true);
            foregroundStarted = false;
        } catch (Throwable ignored) {
            foregroundStarted = false;
        }
    }

    public final String getKind(int kind) {
        String k = "";
        // Maps kind to a state label: 1 new, 2 updated, 3 completed. Any other value, such as the
        // default 0, gives an empty string.
        switch (kind) {
            case 1:
                k = getString(com.telrinix.evalarm.prod.R.string.alarm_new);
                break;
            case 2:
                k = getString(com.telrinix.evalarm.prod.R.string.alarm_state_updated);
                break;
            case 3:
                k = getString(com.telrinix.evalarm.prod.R.string.alarm_state_completed);
                break;
        }
        return k;
    }

    /**
     * Checks whether notifications may be shown at all (API 33+ POST_NOTIFICATIONS).
     */
    public final boolean canShowNotifications() {
        // Same checks as canShowNotificationsStatic, made through the service's own context: on
        // Android 13 and up the POST_NOTIFICATIONS permission first, then the app-wide
        // notification switch.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                LogWrapper.w(TAG, "POST_NOTIFICATIONS permission not granted");
                return false;
            }
        }
        if (!nm.areNotificationsEnabled()) {
            LogWrapper.w(TAG, "Notifications are disabled for the app");
            return false;
        }
        return true;
    }

    public static boolean canShowNotificationsStatic(Context c) {
        // Runs the same checks through any context, so static callers such as
        // generateAlarmNotification can use it without a service instance.
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (c.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                LogWrapper.w(TAG, "POST_NOTIFICATIONS permission not granted");
                return false;
            }
        }
        if (!nm.areNotificationsEnabled()) {
            LogWrapper.w(TAG, "Notifications are disabled for the app");
            return false;
        }
        return true;
    }
}
