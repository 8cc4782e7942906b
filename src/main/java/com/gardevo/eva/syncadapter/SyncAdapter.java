/*
 * Runs the app's background exchange with the tenant application server as an Android sync
 * adapter, and controls how often the system schedules it. Static helpers set the sync account and
 * authority from resources and keep a reference count per SyncLevel, so the periodic interval
 * follows the highest level still held. Each onPerformSync waits for app init and a session,
 * pushes local changes (FCM ids, new alarms, read confirmations, evacuation states, task changes),
 * downloads server data, then dispatches pending pushes, received-push acknowledgements, cleanup
 * and follow-up checks. Progress and errors go out as sticky status events on the application
 * EventBus, and several uploads run on short-lived background executors. checkUnderwayAlarms and
 * the two retry runnables form a loop of at most three passes before a 30-second reset.
 */
package com.gardevo.eva.syncadapter;

import com.gardevo.eva.events.Event;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.AlarmNotificationActivity_;
import com.gardevo.eva.activities.MissedPersonNotificationActivity_;
import com.gardevo.eva.activities.PushNotificationActivity;
import com.gardevo.eva.activities.SOSNotificationActivity_;
import com.gardevo.eva.activities.SessionAwareBaseActivity;
import com.gardevo.eva.application.EVAConnectionStatus;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.connectivity.fcm.EVAFirebaseMessagingService;
import com.gardevo.eva.controllers.EvacuationController;
import com.gardevo.eva.controllers.PushNotificationController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmContactLists;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbAttachment;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.database.model.DbFcmRegistrationId;
import com.gardevo.eva.database.model.DbHeartbeat;
import com.gardevo.eva.database.model.DbHiddenAlarm;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.database.model.DbReceivedPush;
import com.gardevo.eva.database.model.external.DbExternalAlarmBundle;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate;
import com.gardevo.eva.database.model.tasks.DbTaskInProgress;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.events.Event.CreatedAlarmIsAlreadyExisting;
import com.gardevo.eva.events.Event.ForbiddenToCreateAlarm;
import com.gardevo.eva.events.Event.GCMRegisteredSuccess;
import com.gardevo.eva.events.Event.GCMRegisteredUnsuccess;
import com.gardevo.eva.events.Event.NetworkSyncCompleted;
import com.gardevo.eva.events.Event.NetworkSyncFailed;
import com.gardevo.eva.events.Event.NetworkSyncRunning;
import com.gardevo.eva.events.Event.NetworkSyncStatusMessageTransport;
import com.gardevo.eva.events.Event.NewMapsAvailable;
import com.gardevo.eva.events.Event.PushCheckError;
import com.gardevo.eva.events.Event.PushCheckSuccess;
import com.gardevo.eva.events.Event.ReloadTaskView;
import com.gardevo.eva.events.Event.RequestRegisterFCMGoogle;
import com.gardevo.eva.events.Event.ResetHeartbeatIcon;
import com.gardevo.eva.events.Event.ShowLastAlarmEvent;
import com.gardevo.eva.events.Event.ShowNotificationPopUp;
import com.gardevo.eva.events.Event.StartLocationListeningForInterventionAlarm;
import com.gardevo.eva.events.Event.StartLocationListeningForSOSAlarm;
import com.gardevo.eva.events.Event.StartNewSOSAlarm;
import com.gardevo.eva.events.Event.StopLocationListeningForInterventionAlarm;
import com.gardevo.eva.events.Event.StopLocationListeningForSOSAlarm;
import com.gardevo.eva.events.Event.UpdateEvacuationList;
import com.gardevo.eva.events.Event.UpdateInformationEvent;
import com.gardevo.eva.fragments.menu.PushType;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.model.SaveRelatedObjects;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.network.model.request.NetAlarmReadAt;
import com.gardevo.eva.network.model.request.NetAlarmStatusChangeNote;
import com.gardevo.eva.network.model.request.NetMessage;
import com.gardevo.eva.network.model.request.NetTestPush;
import com.gardevo.eva.network.model.request.NetUserPushNotificationId;
import com.gardevo.eva.network.model.response.EvaNetIdsListResponse;
import com.gardevo.eva.network.model.response.alarm.NetAttachment;
import com.gardevo.eva.network.model.response.alarm.NetInternalAlarmGet;
import com.gardevo.eva.network.model.response.alarm.NetSingleInternalAlarmGet;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalAlarmGet;
import com.gardevo.eva.network.model.response.alarm.external.NetSingleExternalAlarmGet;
import com.gardevo.eva.network.model.response.session.NetSession;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.service.worker.WebSocketWorker;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

import retrofit.RetrofitError;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;

public class SyncAdapter extends AbstractThreadedSyncAdapter {



    /**
     * Defaults only: initPackageRelatedStuff overwrites both from resources whenever it gets a
     * context, and every static helper below calls it before using them, so ContentResolver and
     * AccountManager calls see the configured account type and authority.
     */
    public static String ACCOUNT_TYPE = "com.telrinix.evalarm.account_type";
    public static String AUTHORITY = "com.telrinix.evalarm.provider";


    /**
     * Ordered from lowest to highest priority. The ordinal indexes syncLevelReferenceCount, and
     * the scheduling code treats a larger ordinal as a higher level. Intervals are in seconds:
     * 43200 is twelve hours, the value scheduleSync also recognises as the background interval,
     * and both higher levels use 60.
     */
    public enum SyncLevel{
        BACKGROUND(43200),
        FOREGROUND(60 * 1),
        EMERGENCY(60)
        ;

        /**
         * Returns the level directly below, or the same level at the bottom: FOREGROUND gives
         * clamp(0) = BACKGROUND, and BACKGROUND gives clamp(-1) = 0, so BACKGROUND again.
         */
        public SyncLevel prev(){
            return values()[clamp(ordinal() - 1)];
        }
        /**
         * Only the lower bound matters for prev, since ordinal minus one is always at most
         * values().length minus two.
         */
        public final int clamp(int i){
            return Math.min(values().length, Math.max(0, i));
        }
        private SyncLevel(long intervalSeconds) {
            this.intervalSeconds = intervalSeconds;
        }

        private final long intervalSeconds;

        public long getIntervalSeconds() {
            return intervalSeconds;
        }
    }
    /**
     * Number of current holders of each level, indexed by ordinal. scheduleSyncLevel and
     * unScheduleSyncLevel update it under the class lock and keep each count at zero or more.
     */
    public static int[] syncLevelReferenceCount = new int[SyncLevel.values().length];

    /**
     * Adds one holder of a level. The system interval is changed only for the first holder of that
     * level and only when no higher level is held, so the fastest level in use keeps control.
     * Example: with EMERGENCY held once, scheduling FOREGROUND only raises FOREGROUND's count to 1
     * and the EMERGENCY interval stays in place. A null level is ignored and not counted.
     */
    public static synchronized void scheduleSyncLevel(Context context, SyncLevel level){

        if(level == null){ return; }

        LogWrapper.w("SyncAdapter", "scheduleSyncLevel: " + level);

        if(syncLevelReferenceCount[level.ordinal()] == 0){
            // check all higher levels. only update lower intervals if all higher intervals are unset
            boolean anyHigherSet = false;
            // Starts at the level itself, whose count is known to be zero here, so in effect only
            // the higher levels are tested.
            for(int nextLevel = level.ordinal(); nextLevel < SyncLevel.values().length; nextLevel++){
                if(syncLevelReferenceCount[nextLevel] > 0){
                    anyHigherSet = true;
                    break;
                }
            }

            if(!anyHigherSet){
                scheduleSync(context, level.getIntervalSeconds());
            }

        }

        // Counted even when no reschedule happened, so a matching unScheduleSyncLevel later
        // balances it.
        syncLevelReferenceCount[level.ordinal()]++;
    }

    /**
     * Removes one holder. When the last holder of a level goes and no higher level is held, the
     * interval drops to the level directly below via prev, or the periodic sync is removed for
     * BACKGROUND. Example: releasing the only EMERGENCY holder schedules FOREGROUND's 60 s
     * interval, whatever FOREGROUND's own count is; releasing the last FOREGROUND holder schedules
     * 43200 s.
     */
    public static synchronized void unScheduleSyncLevel(Context context, SyncLevel level){

        if(level == null){ return; }

        LogWrapper.w("SyncAdapter", "unScheduleSyncLevel: " + level);

        syncLevelReferenceCount[level.ordinal()]--;
        // Clamped so extra releases cannot drive the count below zero, which would make a later
        // scheduleSyncLevel skip the reschedule for a level that is really unheld.
        if(syncLevelReferenceCount[level.ordinal()] <= 0){
            syncLevelReferenceCount[level.ordinal()] = 0;

            // fall back to the lower interval only if no higher level is still set
            boolean anyHigherSet = false;
            // The level's own count was just set to zero, so this again tests only the higher
            // levels.
            for(int nextLevel = level.ordinal(); nextLevel < SyncLevel.values().length; nextLevel++){
                if(syncLevelReferenceCount[nextLevel] > 0){
                    anyHigherSet = true;
                    break;
                }
            }

            if(!anyHigherSet){
                if(level.ordinal() == 0) {
                    unScheduleSync(context);
                }else{
                    scheduleSync(context, level.prev().getIntervalSeconds());
                }
            }

        }
    }

    /**
     * Assigned only by getSyncAccount while it is null, then reused by every helper that needs the
     * account.
     */
    public static Account mAccount;

    /**
     * The context passed to the constructor; used for string resources, starting activities and
     * the task and attachment uploads.
     */
    public Context context;

    /**
     * Taken from the application instance at construction; stays null when the application object
     * did not exist yet.
     */
    public EventBus eventBus;

    /**
     * Changes the syncable state of the sync account on a new thread so the caller does not wait
     * for account creation or the ContentResolver calls. enableDisable goes to
     * ContentResolver.setIsSyncable, where above zero means syncable and zero means not; with 0 a
     * running sync is cancelled first. The periodic schedule is removed in both cases, so after
     * enabling, periodic runs return only through a later scheduleSync or scheduleSyncLevel.
     */
    public static void enabledDisableSyncService(final int enableDisable, final Context context){

        new Thread(()->{
            Account account = getSyncAccount(context);
            if (enableDisable == 0) {
                ContentResolver.cancelSync(account, AUTHORITY);
            }
            SyncAdapter.unScheduleSync(context);
            ContentResolver.setIsSyncable(account, AUTHORITY, enableDisable);
        }).start();
    }

    public static void initPackageRelatedStuff(Context context){
        // A null context leaves the current values unchanged.
        if(context != null) {
            ACCOUNT_TYPE  = context.getString(R.string.cfg_account_type);
            AUTHORITY = context.getString(R.string.cfg_content_authority);
        }
    }

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        // Resolves account type and authority before this instance or any static helper it calls
        // uses them.
        initPackageRelatedStuff(context);

        this.context = context;

        EVApplication app = EVApplication.mInstance;
        // Without an application instance eventBus stays null.
        if(app != null) {
            eventBus = app.getEventBus();
        }

    }

    /**
     * Logs how many entities of a class a network sync returned; with a parent class the line also
     * names the parent class and id. Example: logNet(DbAlarm.class, 3, null, null) logs "net sync:
     * entity DbAlarm : got 3".
     */
    public static void logNet(Class cls, int count, Class parentCls, String parentId){

        if(parentCls == null){
            LogWrapper.i("SyncAdapter", String.format("net sync: entity %s : got %d ", cls.getSimpleName(), count));
        }else {
            LogWrapper.i("SyncAdapter", String.format("net sync: parent: %s.id=%s => entity %s : got %d ", parentCls.getSimpleName(), parentId, cls.getSimpleName(), count));
        }
    }

    /**
     * underwaySync is true while a checkUnderwayAlarms pass runs, so onPerformSync does not start
     * a second one; underwayTries counts passes since the last reset, and checkUnderwayAlarms
     * starts no pass once it reaches three.
     */
    public boolean underwaySync = false;
    public int underwayTries = 0;

    /**
     * Turns on automatic sync for the account and adds or updates the periodic sync. The extras
     * bundle is always empty, so there is one periodic entry per account and authority and a new
     * call only changes its interval; unScheduleSync removes that entry with the same empty
     * bundle.
     */
    public static void scheduleSync(Context context, long syncInterval) {

        LogWrapper.w("SyncAdapter", "scheduleSync: " + syncInterval);

        // 12 * 3600 = 43200 seconds is SyncLevel.BACKGROUND's interval, so scheduling the
        // background level is what sets the application's wasInBackground flag, later read by
        // downloadUpdateFromServer.
        if (syncInterval == 12 * 3600) {
            EVApplication.mInstance.wasInBackground = true;
        }

        initPackageRelatedStuff(context);
        long seconds = syncInterval;

        Bundle bundle = new Bundle();

        ContentResolver.setSyncAutomatically(getSyncAccount(context), AUTHORITY, true);
        ContentResolver.addPeriodicSync(getSyncAccount(context), AUTHORITY, bundle, seconds);
    }

    /**
     * Removes the periodic entry added by scheduleSync; setSyncAutomatically and the syncable flag
     * are left as they are, so forceSync still works afterwards.
     */
    public static void unScheduleSync(Context context) {

        LogWrapper.w("SyncAdapter", "unScheduleSync");

        initPackageRelatedStuff(context);

        Bundle bundle = new Bundle();
        ContentResolver.removePeriodicSync(getSyncAccount(context), AUTHORITY, bundle);
    }


    /**
     * Requests an immediate one-off sync flagged manual and expedited. dbg_caller and dbg_alarmId
     * are read back only by onPerformSync for its start log; callerPackage only appears in the log
     * line here. A null alarmId becomes an empty string, which onPerformSync then leaves out of
     * its log.
     */
    public static void forceSync(Context context, String alarmId, String callerPackage) {
        initPackageRelatedStuff(context);
        LogWrapper.e("Sync Started By", callerPackage + " - " + alarmId);
        Bundle bundle = new Bundle();
        bundle.putString("dbg_caller", String.valueOf(context));
        bundle.putString("dbg_alarmId", alarmId == null ? "" : alarmId);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean("force", true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(getSyncAccount(context), AUTHORITY, bundle);

    }

    /**
     * Returns the single sync account, creating it and registering it with AccountManager on first
     * use. The field is set before addAccountExplicitly, so if registration throws, the error is
     * logged and the same Account object is still returned and kept for later calls. The boolean
     * result of addAccountExplicitly is ignored, so an account that already exists is fine.
     */
    public static Account getSyncAccount(Context context) {
        try {
            // Create account, if needed
            if (mAccount == null) {
                initPackageRelatedStuff(context);
                mAccount = new Account("EVALARM Sync", ACCOUNT_TYPE);
                AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
                if (accountManager != null) {
                    accountManager.addAccountExplicitly(mAccount, null, null);
                }
            }
        } catch (Throwable t) {
            LogWrapper.e("SyncAdapter", "getSyncAccount", t);
        }


        return mAccount;
    }


    /*
     * Specify the code you want to run in the sync adapter. The entire
     * sync adapter runs in a background thread, so you don't have to set
     * up your own background processing.
     */
    @Override
    public void onPerformSync(
            Account account,
            Bundle extras,
            String authority,
            ContentProviderClient provider,
            SyncResult syncResult) {

        // wait until the application has finished its initialisation
        long startInitTime = System.currentTimeMillis();
        // Polls the application's init flag every second and gives up after 120 s; interruptions
        // are swallowed and the wait goes on. With no application instance the loop ends at once
        // and the check below skips the whole sync.
        while (EVApplication.mInstance != null && !EVApplication.mInstance.isInitComplete()){
            if(System.currentTimeMillis() - startInitTime > 120 * 1000){ // 2min
                LogWrapper.e("SyncAdapter", "onPerformSync: init not ready after 120s, aborting");
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        // All work happens only with a finished application. Order: wait for a session, push local
        // changes (FCM ids, new alarms, read confirmations, evacuation states, task changes),
        // download server data, then handle pushes, cleanup and follow-up checks. Errors are
        // reported as sticky status events, and the finally block adds the send results.
        if (EVApplication.mInstance != null && EVApplication.mInstance.isInitComplete()) {
            EVAConnectionStatus connection = EVApplication.mInstance.getConnection();
            NetSession session = null;
            //syncAdapter will only run if session is set.

            long waitForSessionStartTime = System.currentTimeMillis();
            // Polls every 500 ms. The elapsed-time check runs right after each read, even a
            // successful one, so the sync ends silently as soon as more than 30 s have passed.
            while(session == null){
                session = connection.getSession();
                if(System.currentTimeMillis() - waitForSessionStartTime > 30 * 1000) {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }

            // A requested logout or a session flagged as stolen ends the sync before anything is
            // sent or posted.
            if(connection.isLogoutRequested() || connection.isSessionStolen()){

                return;
            }

            // Set at the start of the work, not at its end, so it only shows that a sync began
            // with a session.
            EVApplication.mInstance.isSyncDone = true;

            eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncRunning("")));

            // The dbg_ extras come only from forceSync; periodic runs use an empty bundle, so
            // their log has just the prefix.
            String dbg_caller = extras != null ? extras.getString("dbg_caller") : null;

            StringBuilder strLogBuilder = new StringBuilder("Beginning network synchronization: ");

            if (!TextUtils.isEmpty(dbg_caller)) {
                strLogBuilder.append(dbg_caller);
            }

            String dbg_alarmId = extras != null ? extras.getString("dbg_alarmId") : null;

            if (!TextUtils.isEmpty(dbg_alarmId)) {
                strLogBuilder.append(", ").append(dbg_alarmId);
            }

            LogWrapper.i("SyncAdapter", strLogBuilder.toString());


            // Both start with sentOK false until the send methods below replace them; the finally
            // block reads them on every exit from the try.
            SentResult result = new SentResult();
            SentResult confirmationResult = new SentResult();

            Resources resources = context.getResources();
            EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();
            boolean success = true;
            try {
                eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncRunning("")));

                WebServicesFactory instance = WebServicesFactory.getInstance();
                final WSITenantsApplicationServer wsTas = instance.getWsTas();
                // Without a web-service client nothing can be synced. The return still runs the
                // finally block but skips the WebSocket check at the end of the method.
                if (wsTas == null) {
                    return;
                }

                // get all the alarms that we were not able to upload
                List<DbAlarmCreate> outgoingAlarmList = helper.queryForOutgoingAlarms();
                List<DbAlarm> alarms = helper.queryForConfirmationAlarms();
                List<DbEvacuation> evacuations = helper.queryForPendingEvacuationStateChanges();
                // FCM ids are only handed to background executors here, so their requests may
                // still run while the steps below continue.
                sendFcmRegistrationIds(helper);
                ModelConverter modelConverter = ModelConverter.getNotLocalizableInstance();
                // Replaces the initial result; its alarmFromTypeIsExisting and sentOK flags decide
                // what the finally block reports.
                result = sendOutgoingAlarmsToServer(wsTas, helper, modelConverter, outgoingAlarmList);

                confirmationResult  = sendAlarmsReadConfirmationToServer(wsTas, helper, alarms);

                sendEvacuationPendingStateChanges(wsTas, helper, evacuations);

                //send tasks in progress
                sendTasksInProgressToServer(context, false);

                // Exceptions from the download other than NullPointerException leave the try here,
                // so the push, cleanup and location steps below are skipped for that sync.
                downloadUpdateFromServer(resources, wsTas, helper);

                // A session flagged as stolen by now stops the remaining steps; the finally block
                // still reports the send results.
                if(connection.isSessionStolen()){
                    return;
                }


                EVApplication.mInstance.setInformAboutInet(false);

                // Map downloads are checked only when download progress is available and
                // storageGranted() is true; any messages go out as one NewMapsAvailable event.
                if (EVApplication.mInstance.isDownloadProgressAvailable() && EVApplication.storageGranted()) {
                    List<String> mapMessages = helper.checkMapDownloads(context);
                    if (!mapMessages.isEmpty()) {
                        eventBus.post(new Event.NewMapsAvailable(mapMessages));
                    }
                }

                //add register for FCM notification if device is not registered yet.
                if (!helper.isDeviceRegisteredForFCM()) {
                    eventBus.post(new Event.RequestRegisterFCMGoogle());

                    if (EVApplication.mInstance.isFirstLaunch() && !EVApplication.mInstance.isUserInformAboutGCM()) {
                        EVApplication.mInstance.isUserInformAboutGCM(true);
                        EVApplication.mInstance.markPushRegistration(false);
                        EVApplication.mInstance.resetFirstLaunch();
                        eventBus.post(new Event.GCMRegisteredUnsuccess());
                    }
                }

                // Reports success once: after the failure message, the first sync that finds the
                // device registered sets the stored flag to true and posts GCMRegisteredSuccess;
                // later syncs skip this because the flag is then true.
                if (!EVApplication.mInstance.wasPushRegistrationSuccessfully() && EVApplication.mInstance.isUserInformAboutGCM() && helper.isDeviceRegisteredForFCM()) {
                    EVApplication.mInstance.markPushRegistration(true);
                    eventBus.post(new Event.GCMRegisteredSuccess());
                }

                // Runs after the download, so alarms saved by it are already in the database when
                // launchNotificationActivity looks them up; a push whose alarm is still missing
                // starts loadAlarmAsync instead.
                startNotificationForPendingPushes(helper, wsTas, context, eventBus);

                sendReceivedPushMessage(helper, wsTas);

                // SOS location listening follows the database on every sync: started while
                // isActiveSOSAlarmExisting is true, stopped otherwise.
                if (helper.isActiveSOSAlarmExisting()) {
                    eventBus.post(new Event.StartLocationListeningForSOSAlarm());

                } else {
                    eventBus.post(new Event.StopLocationListeningForSOSAlarm());
                }

                //delete old alarms
                deleteOldAlarms(helper);

                //check underway alarms
                if (!underwaySync) checkUnderwayAlarms(helper, wsTas);

                //firebase check
                EVApplication.mInstance.checkAndroidVersion();
                // Sends a test push at most every four hours, as checked inside pushTest.
                pushTest();

                // A badge failure is caught here so it cannot fail the rest of the sync.
                try {
                    //set app icon badge count
                    ShortcutBadger.applyCount(getContext(), helper.getUnreadAlarmsBadgeCount());
                } catch (Throwable t) {
                    LogWrapper.e("SyncAdapter", "ShortcutBadger", t);
                }

                EVApplication.mInstance.runSyncSecondTime = false;

                // Intervention location listening is likewise started or stopped on every sync
                // from the open intervention alarms in the database.
                if (helper.getOpenInterventionAlarms().isEmpty()) {
                    eventBus.post(new Event.StopLocationListeningForInterventionAlarm());
                } else {
                    eventBus.post(new Event.StartLocationListeningForInterventionAlarm());
                }

            } catch (RetrofitError re) {
                // A server error ends the sync with success false. The failure status is posted
                // only when the error has a readable body, a session still exists and the body
                // lacks the "session":"notfound" marker; an error without any response posts no
                // status at all.
                success = false;
                re.printStackTrace();
                //do not show nasty error to user if normal log out was issued
                LogWrapper.e("SyncAdapter", "error: ", re);
                if (re.getResponse() != null) {
                    try {
                        TypedInput body = re.getResponse().getBody();
                        if (body != null && body.in() != null) {
                            String responseContent = IOUtils.toString(body.in(), "UTF-8");
                            if (eventBus != null && connection.getSession() != null && !responseContent.contains("\"session\":\"notfound\"")) {
                                eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncFailed(context.getString(R.string.syncadapter_status_network_error), re.toString())));
                            }
                        }
                    } catch (IOException e) {
                        //convert to unchecked
                        throw new RuntimeException(e);
                    }
                }
                //final result is handled in finally block
                return;
            } catch (Throwable t) {
                // Any other failure posts a generic error status and, unlike the RetrofitError
                // path, falls through to the WebSocket check after finally.
                success = false;
                t.printStackTrace();
                LogWrapper.e("SyncAdapter", "error: ", t);
                if (eventBus != null) {
                    eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncFailed(context.getString(R.string.syncadapter_status_error), t.toString())));
                }
                //final result is handled in finally block
            } finally {
                try {
                    // Each report has its own try, so an error in the first cannot suppress the
                    // second. A 422 duplicate from sendOutgoingAlarmsToServer takes priority over
                    // the generic send-failure status, and send failures are reported only when
                    // success is still true, since the catch blocks have already posted an error.
                    if (result != null && result.alarmFromTypeIsExisting && eventBus != null) {
                        eventBus.post(new Event.CreatedAlarmIsAlreadyExisting());
                    } else if (success && result != null && !result.sentOK) {
                        if (eventBus != null) {
                            eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncFailed(context.getString(R.string.syncadapter_status_sending_alarm_failed), null)));
                        }
                    }
                } catch (Throwable t) {
                    LogWrapper.e("SyncAdapter", "final", t);
                }
                try {
                    if (success && confirmationResult != null && !confirmationResult.sentOK) {
                        if (eventBus != null) {
                            eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncFailed(context.getString(R.string.syncadapter_status_sending_alarm_confirmation_failed), null)));
                        }
                    }
                } catch (Throwable t) {
                    LogWrapper.e("SyncAdapter", "final", t);
                }
                LogWrapper.i("SyncAdapter", "Network synchronization completed, success: " + success);
                // Runs after every sync that reached the try, with or without errors, when the
                // application still considers itself offline.
                if (!EVApplication.mInstance.hasInternet) {
                    EVApplication.mInstance.checkInternetConnectivity(true);
                }
            }
            // Reached only when onPerformSync did not return early; starts the WebSocket service
            // if it is not running yet.
            if (!WebSocketWorker.isServiceRunning) {
                EVApplication.mInstance.statWebSocketClientService("SyncAdapter");
            }
        }
    }

    /**
     * Refreshes every active underway alarm from the server in one background pass, with at most
     * three passes before a reset. Each call re-queries the database, so an empty list or three
     * passes end the loop through the else branch. Retries are posted on the main looper: 5 s
     * after passes one and two, and 30 s after the third an UnderwayRetryResetRunnable clears
     * underwayTries and forces a sync. Example: underwayTries goes 0→1, 1→2, 2→3, then the reset
     * follows.
     */
    public final void checkUnderwayAlarms(final EVADatabaseHelper helper, final WSITenantsApplicationServer wsTas) {
        final List<DbAlarm> allActiveUnderwayAlarms = helper.getAllActiveUnderwayAlarms();
        if (allActiveUnderwayAlarms != null && !allActiveUnderwayAlarms.isEmpty() && underwayTries < 3) {
            // Set before the task starts so an onPerformSync in the meantime does not begin a
            // parallel pass.
            underwaySync = true;
            underwayTries++;
            runInBackground(() -> {
                try {
                    ModelConverter converter = ModelConverter.getNotLocalizableInstance();
                    for (DbAlarm alarm : allActiveUnderwayAlarms) {


                        LogWrapper.e("SyncAdapter", "underway: " + alarm.id);

                        String initiator = "";
                        NetInternalAlarmGet alarmFromServer = null;
                        if (alarm.isExternal) {
                            NetSingleExternalAlarmGet singleExternalAlarmGet = null;
                            try {
                                singleExternalAlarmGet = wsTas.getExternalAlarmById(alarm.id);
                            } catch (RetrofitError retrofitEx) {
                                // A 404 or 422 clears the underway mark here; any other error
                                // leaves singleExternalAlarmGet null, and the else branch below
                                // then clears it as well, so every failed lookup ends this alarm's
                                // underway state.
                                if ((retrofitEx.getResponse() != null && retrofitEx.getResponse().getStatus() == 404) || (retrofitEx.getResponse() != null && retrofitEx.getResponse().getStatus() == 422)) {
                                    helper.markedAlarmAsNotUnderway(alarm);
                                }
                            }

                            if (singleExternalAlarmGet != null && singleExternalAlarmGet.alarm != null) {
                                NetExternalAlarmGet externalAlarmGet = singleExternalAlarmGet.alarm;
                                try {
                                    DbExternalAlarmBundle dbExternal = converter.fromNetworkObject(externalAlarmGet);

                                    // The saved row keeps the local atomicId instead of the value
                                    // in the converted server object.
                                    dbExternal.alarm.atomicId = alarm.atomicId;

                                    helper.createOrUpdateEntityForId(DbAlarm.class, dbExternal.alarm);
                                    helper.createOrUpdateEntityForId(DbExternalAlarmBundle.class, dbExternal);

                                    EVABaseDaoImpl<DbAttachment, String> attachmentDaoAlarm;
                                    attachmentDaoAlarm = helper.getDao(DbAttachment.class);


                                    // Attachments are matched by server id: an existing row keeps
                                    // its local _id and is updated, a new one is inserted, and
                                    // each is linked to the saved alarm.
                                    if (externalAlarmGet.attachments != null && !externalAlarmGet.attachments.isEmpty()) {
                                        for (NetAttachment netAttachment : externalAlarmGet.attachments) {
                                            DbAttachment newAttachment = converter.fromNetworkObject(netAttachment);

                                            DbAttachment attachment = attachmentDaoAlarm.queryBuilder().where().eq("id", newAttachment.id).queryForFirst();

                                            newAttachment.alarm = dbExternal.alarm;

                                            if (attachment != null) {
                                                newAttachment._id = attachment._id;
                                                attachmentDaoAlarm.update(newAttachment);
                                            } else {
                                                attachmentDaoAlarm.createIfNotExists(newAttachment);
                                            }
                                        }
                                    }

                                } catch (Throwable e) {
                                    LogWrapper.e("SyncAdapter", "save attachments", e);
                                }
                            } else {
                                helper.markedAlarmAsNotUnderway(alarm);
                            }
                        } else {

                            NetSingleInternalAlarmGet alarmFromNetwork = null;
                            try {
                                alarmFromNetwork = wsTas.getAlarmById(alarm.id);
                            } catch (RetrofitError retrofitEx) {
                                // Same rule as for external alarms: 404 or 422 here, and a null
                                // result in the else branch below, both clear the underway mark.
                                if ((retrofitEx.getResponse() != null && retrofitEx.getResponse().getStatus() == 404) || (retrofitEx.getResponse() != null && retrofitEx.getResponse().getStatus() == 422)) {
                                    helper.markedAlarmAsNotUnderway(alarm);
                                }
                            }

                            if (alarmFromNetwork != null && alarmFromNetwork.alarm != null) {
                                alarmFromServer = alarmFromNetwork.alarm;

                                try {
                                    DbAlarm serverAlarm = converter.fromNetworkObject(alarmFromServer);
                                    // As above, the server copy keeps the local atomicId before it
                                    // is saved.
                                    serverAlarm.atomicId = alarm.atomicId;
                                    SaveRelatedObjects.saveDbAlarmRelatedObjects(serverAlarm, alarmFromServer, helper, converter);

                                    String role = null;
                                    // Missing session or user settings leave initiator empty and
                                    // role null, which the checks below treat as not the current
                                    // user and not a guest.
                                    try {
                                        initiator = EVApplication.mInstance.getConnection().getSession().userSettings.id;
                                        role = EVApplication.mInstance.getConnection().getSession().userSettings.role;
                                    } catch (NullPointerException ne) {
                                        LogWrapper.w("SyncAdapter", "getUserID", ne);
                                    }

                                    // When the server shows an active SOS alarm raised by this
                                    // user, local heartbeat monitoring is shut down: icon reset,
                                    // movement sensor stopped, open heartbeat alarms closed, fall
                                    // detection off, notification dismissed and the active
                                    // DbHeartbeat row set inactive. If the application still needs
                                    // the heartbeat SOS stopped, the server alarm is stopped too,
                                    // with the heartbeat confirmation note.
                                    if (serverAlarm.initiatorId.equals(initiator) && serverAlarm.isActive() && DbAlarmType.isSos(serverAlarm.alarmTypeId)) {
                                        EVApplication.mInstance.getEventBus().post(new Event.ResetHeartbeatIcon());
                                        EVApplication.mInstance.stopMovementSensorService();
                                        EVApplication.mInstance.closeAllOpenHeartbeatAlarms();
                                        EVApplication.mInstance.setFallDetectionUsage(false);
                                        EVApplication.mInstance.dismissHeartbeatNotification();

                                        DbHeartbeat hb = null;

                                        hb = helper.getDao(DbHeartbeat.class).queryBuilder().where().eq("is_active", true).queryForFirst();

                                        if (hb != null) {
                                            hb.isActive = false;
                                            helper.createOrUpdateEntityForId(DbHeartbeat.class, hb);
                                        }

                                        try {

                                            if (EVApplication.mInstance.needStopHeartbeatSOSAlarm()) {
                                                stopAlarm(serverAlarm.id, getContext().getString(R.string.heartbeat_confirm));
                                            }
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }

                                    // Links the alarm to each of its contact lists, inserting only
                                    // pairs not stored yet, so repeated passes add no duplicate
                                    // links.
                                    List<String> contactListIds = alarmFromServer.contactListIds;
                                    if (contactListIds != null) {

                                        for (String contactListId : contactListIds) {

                                            DbAlarmContactLists alarmContactList = new DbAlarmContactLists();
                                            alarmContactList.alarmId = serverAlarm.id;
                                            alarmContactList.contactListId = contactListId;
                                            final EVABaseDaoImpl<DbAlarmContactLists, String> alarmContListsDAO = helper.getDao(DbAlarmContactLists.class);
                                            DbAlarmContactLists contLists = null;

                                            contLists = alarmContListsDAO.queryBuilder().where().eq("alarm_id", serverAlarm.id).and().eq("contact_list_id", contactListId).queryForFirst();

                                            if (contLists == null) {
                                                alarmContListsDAO.createOrUpdate(alarmContactList);
                                            }
                                        }
                                    }


                                    // For a guest user with the guest geofence check enabled,
                                    // alarms raised by someone else are recorded as hidden; a
                                    // failing insert only logs.
                                    if (role != null && role.equalsIgnoreCase("GUEST") && !(serverAlarm.initiatorId != null && serverAlarm.initiatorId.equalsIgnoreCase(initiator))) {
                                        final EVABaseDaoImpl<DbLocationSettings, String> settingsDao = helper.getDao(DbLocationSettings.class);
                                        DbLocationSettings settingsDb = settingsDao.queryBuilder().queryForFirst();
                                        if (settingsDb != null) {
                                            if (settingsDb.guestGeofenceCheck) {
                                                final EVABaseDaoImpl<DbHiddenAlarm, String> hiddenDao = helper.getDao(DbHiddenAlarm.class);
                                                try {
                                                    hiddenDao.createOrUpdate(new DbHiddenAlarm(serverAlarm.id));
                                                } catch (Exception e) {
                                                    LogWrapper.i("SyncAdapter", "hiddenAlarm already exist in DB");
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    LogWrapper.e("SyncAdapter", "closeHeartbeat", e);
                                }
                            } else {
                                helper.markedAlarmAsNotUnderway(alarm);
                            }

                        }


                    }
                } catch (Throwable t) {
                    // Anything escaping the per-alarm handling ends the pass early, but the steps
                    // after this catch still run, so a retry or reset is always scheduled.
                    LogWrapper.w("SyncAdapter", "(un)register push id", t);
                }
                eventBus.post(new Event.UpdateInformationEvent());
                underwaySync = false;
                // underwayTries reaches 3 only on the third pass, which leads to the 30 s reset;
                // passes one and two lead to another pass 5 s later.
                if (underwayTries == 3) {
                    new Handler(Looper.getMainLooper()).postDelayed(new UnderwayRetryResetRunnable(SyncAdapter.this), 30 * 1000);
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new UnderwayAlarmsRetryRunnable(SyncAdapter.this, helper, wsTas), 5000);
                }
            });
        } else {
            // No underway alarms or no tries left: the flag is cleared and nothing further is
            // posted, so the loop stays idle until a reset or another sync starts it.
            underwaySync = false;
        }
    }

    /**
     * Clears the local heartbeat SOS state at once, then sends the stop request with the given
     * note on a background executor; a failed request is only printed, and no retry follows.
     */
    public static void stopAlarm(String alarmId, String deactivateNote) {
        EVApplication.mInstance.stopHeartbeatSOSAlarm(false);

        final String id = alarmId;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    WebServicesFactory instance = WebServicesFactory.getInstance();
                    final WSITenantsApplicationServer wsTas = instance.getWsTas();

                    NetAlarmStatusChangeNote note = new NetAlarmStatusChangeNote(deactivateNote);
                    wsTas.stopAlarm(id, note);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Main-thread handler and task that pushTest uses to run the application's push-test check ten
     * seconds after each test push request.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            EVApplication.mInstance.checkPushTests();
        }
    };

    /**
     * Sends a test push through FCM at most once every four hours, only outside demo mode, with
     * internet and a session. The check is in seconds: with a last check at 1,000,000, the next
     * test is allowed once currentTimeMillis / 1000 exceeds 1,014,400. The stamp is written before
     * the thread starts, so any call within the next four hours skips even when the request below
     * fails.
     */
    public final void pushTest() {
        if (!EVApplication.mInstance.isDemo() && EVApplication.mInstance.hasInternetConnection() && EVApplication.mInstance.getConnection().getSession() != null) {
            if (EVApplication.mInstance.getLastFCMTokenCheckDate() + 4 * 60 * 60 < System.currentTimeMillis() / 1000) {
                EVApplication.mInstance.setLastFCMTokenCheckDate(EVAUtils.getCurrentTime() / 1000);
                new Thread() {
                    @Override
                    public void run() {
                        // The random key is stored with the ":GOOGLE" suffix before the request; a
                        // 422 removes it again and requests a new FCM registration.
                        String rand = EVAUtils.generateKey(15);
                        EVApplication.mInstance.addPushTestKey(rand + ":GOOGLE");
                        try {
                            WebServicesFactory instance = WebServicesFactory.getInstance();
                            final WSITenantsApplicationServer wsTas = instance.getWsTas();
                            NetTestPush test = new NetTestPush(rand);
                            wsTas.sendTestPushFCM(test);
                        } catch (RetrofitError r) {
                            if (r.getResponse() != null && r.getResponse().getStatus() == 422) {
                                EVApplication.mInstance.removeKeyFromPushTestList(rand + ":GOOGLE");
                                eventBus.post(new Event.RequestRegisterFCMGoogle());
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        // Runs whatever the request outcome, so the push-test check follows every
                        // test request.
                        handler.postDelayed(runnable, 10 * 1000);

                    }
                }.start();
            }
        }
    }

    /**
     * Acknowledges each stored received push to the server with its receive time, on the external
     * or internal endpoint. Success or a 422 sets state to 1 and saves the row; any other failure
     * leaves the row unchanged and the loop moves on to the next push.
     */
    public static void sendReceivedPushMessage(final EVADatabaseHelper helper, WSITenantsApplicationServer wsTas) {
        List<DbReceivedPush> receivedPushList = helper.getReceivedPushList();
        for (DbReceivedPush push : receivedPushList) {
            try {
                if (push.isExternalPush) {
                    wsTas.receivedExternalPush(push.alarmId, push.atomicId, new NetAlarmReadAt(push.receivedAt));
                } else {
                    wsTas.receivedPush(push.alarmId, push.atomicId, new NetAlarmReadAt(push.receivedAt));
                }

                push.state = 1;
                final EVABaseDaoImpl<DbReceivedPush, String> receivedDao = helper.getDao(DbReceivedPush.class);
                receivedDao.update(push);
            } catch (RetrofitError tr) {
                if (tr.getResponse() != null && tr.getResponse().getStatus() == 422) {
                    push.state = 1;
                    try {
                        final EVABaseDaoImpl<DbReceivedPush, String> receivedDao = helper.getDao(DbReceivedPush.class);
                        receivedDao.update(push);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable t) {
                LogWrapper.e("SyncAdapter", "sendReceivedPushMessage", t);
            }


        }

    }

    /**
     * Deletes alarms in a final state (cancelled, stopped, auto-closed) whose updatedAt is older
     * than a cutoff: 7 days for external alarms, then 14 days for all. Example: an external alarm
     * stopped 10 days ago goes in the first pass, an internal one stopped 10 days ago stays until
     * day 14. Each pass has its own try so a failure in one does not stop the other.
     */
    public final void deleteOldAlarms(final EVADatabaseHelper helper) {
        Date inactiveDate = null;
        //delete inactive external alarms older than 7 days
        try {
            inactiveDate = new Date(EVAUtils.getCurrentTime() - (DateUtils.WEEK_IN_MILLIS));
            DeleteBuilder<DbAlarm, String> deleteBuilder = helper.<Dao<DbAlarm, String>, DbAlarm>getDao(DbAlarm.class).deleteBuilder();
            deleteBuilder.where().in("current_status", DbAlarm.State.CANCELLED, DbAlarm.State.STOPPED, DbAlarm.State.AUTOCLOSED)
                    .and().le("updatedAt", inactiveDate)
                    .and().eq("is_external", true);
            deleteBuilder.delete();
        } catch (Throwable t) {
            LogWrapper.e("SyncAdapter", "deleteOldAlarms", t);
        }
        //delete all inactive alarms older than 14 days
        try {
            inactiveDate = new Date(EVAUtils.getCurrentTime() - (2 * DateUtils.WEEK_IN_MILLIS));
            DeleteBuilder<DbAlarm, String> deleteBuilder = helper.<Dao<DbAlarm, String>, DbAlarm>getDao(DbAlarm.class).deleteBuilder();
            deleteBuilder.where().in("current_status", DbAlarm.State.CANCELLED, DbAlarm.State.STOPPED, DbAlarm.State.AUTOCLOSED)
                    .and().le("updatedAt", inactiveDate);
            deleteBuilder.delete();
        } catch (Throwable t) {
            LogWrapper.e("SyncAdapter", "deleteOldAlarms", t);
        }
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-character chunks and closes it even when reading
     * fails; a null stream gives an empty string.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                final int n = 1024;
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"), n);
                int len;
                while ((len = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, len);
                }
            } finally {
                is.close();
            }
            String responseStr = writer.toString();
            return responseStr;
        } else {
            return "";
        }
    }

    /**
     * Selects every registration record not yet marked as sent, oldest received first, and gives
     * each to its own background executor. A query failure throws into onPerformSync and fails the
     * sync. Since each record runs on a separate thread, requests may complete in a different
     * order from the query.
     */
    public static void sendFcmRegistrationIds(final EVADatabaseHelper helper) throws SQLException {


        final EVABaseDaoImpl<DbFcmRegistrationId, String> fcmRegistrationIdDao
                = helper.getDao(DbFcmRegistrationId.class);


        List<DbFcmRegistrationId> fcmRegistrationIds = fcmRegistrationIdDao.queryBuilder()
                .orderBy("received_from_fcm", true)
                .where()
                .isNull("sent_to_server")
                .query();

        if (fcmRegistrationIds != null && !fcmRegistrationIds.isEmpty()) {
            LogWrapper.i("SyncAdapter", "sending FCM registration ids: " + fcmRegistrationIds);
            for (DbFcmRegistrationId id : fcmRegistrationIds) {
                sendPushIdInBackground(id, fcmRegistrationIdDao);
            }
        }

    }


    /**
     * REGISTER sends the token to the server under "google" and stores it as the app's token;
     * UNREGISTER only clears the local token, with no request. Either way the record is then
     * stamped with sentToServerAt, so the next sendFcmRegistrationIds query skips it. On any
     * failure the record stays unsent, PushCheckError is posted, and the next sync tries again.
     */
    public static void sendPushIdInBackground(final DbFcmRegistrationId inPushRegistrationIdToSend, final EVABaseDaoImpl<DbFcmRegistrationId, String> registrationIdDao) {
        runInBackground(() -> {
            if (inPushRegistrationIdToSend != null) {
                try {
                    switch (inPushRegistrationIdToSend.action) {
                        case REGISTER:
                            WebServicesFactory instance = WebServicesFactory.getInstance();
                            final WSITenantsApplicationServer wsTas = instance.getWsTas();
                            NetUserPushNotificationId in = new NetUserPushNotificationId("google", inPushRegistrationIdToSend.regID);
                            wsTas.setPushNotificationRegistrationId(in);
                            EVApplication.mInstance.setMyFCMToken(inPushRegistrationIdToSend.regID);
                            LogWrapper.e("FCM send", "registration id sent");
                            break;

                        case UNREGISTER:
                            EVApplication.mInstance.setMyFCMToken("");
                            break;
                    }
                    inPushRegistrationIdToSend.sentToServerAt = new Date(EVAUtils.getCurrentTime());
                    registrationIdDao.update(inPushRegistrationIdToSend);
                    EventBus.getDefault().post(new Event.PushCheckSuccess(PushType.FCM));
                } catch (Throwable t) {
                    LogWrapper.w("SyncAdapter", "sendPushIdInBackground", t);
                    EventBus.getDefault().post(new Event.PushCheckError());
                }

            }
            // Independent of the outcome above: when the database already shows an FCM
            // registration and there is internet, PushCheckSuccess is posted, also after a null
            // record or an error.
            if (EVApplication.mInstance.getDatabaseHelper().isDeviceRegisteredForFCM()
                    && EVApplication.mInstance.hasInternetConnection()) {
                EventBus.getDefault().post(new Event.PushCheckSuccess(PushType.FCM));
            }
        });
    }


    /**
     * Fetches server data through LoadFromNetworkDeltaTimestamp and saves it through
     * NetResponseHandler, posting status events for loading, saving and completion. A
     * NullPointerException becomes a failure status and UpdateInformationEvent still follows; any
     * other exception, including SQLException, reaches onPerformSync and skips that event.
     */
    public void downloadUpdateFromServer(Resources resources, WSITenantsApplicationServer wsTas, EVADatabaseHelper helper) throws SQLException {

        eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncRunning(context.getString(R.string.syncadapter_status_loading_from_network))));

        try {
            LoadFromNetworkDeltaTimestamp loadFromNetworkDeltaTimestamp = new LoadFromNetworkDeltaTimestamp(wsTas, helper);

            NetResponseHandler responseHandler = new NetResponseHandler(loadFromNetworkDeltaTimestamp.invoke());

            LogWrapper.i("SyncAdapter", "Saving data to database: alarms");
            eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncRunning(context.getString(R.string.syncadapter_status_saving_to_database))));

            responseHandler.saveToDatabase(context, helper, eventBus);

            helper.markNonDownloadableDocumentsAsDownloaded();

            // Posted only when the background interval was scheduled earlier and exactly one alarm
            // is unread after saving.
            if (EVApplication.mInstance.wasInBackground && helper.getUnreadAlarmsCount() == 1) {
                eventBus.post(new Event.ShowLastAlarmEvent());
            }
            eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncRunning(resources.getString(R.string.alarm_list_sync_completed))));
            // The last sync date is written only after the data has been saved.
            EVApplication.mInstance.setLastSyncDate(EVAUtils.getCurrentTime());

            eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncCompleted("")));
        } catch (NullPointerException np) {
            eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncFailed("", resources.getString(R.string.sync_error_title))));
        }
        eventBus.post(new Event.UpdateInformationEvent());

    }

    /**
     * Groups pending pushes by type through PushNotificationController and launches each one. If
     * grouping throws, the error is printed and no push is handled in this sync; a SQLException
     * from one launch stops the remaining pushes and fails the sync.
     */
    public static void startNotificationForPendingPushes(final EVADatabaseHelper helper, final WSITenantsApplicationServer wsTas, final Context context, final EventBus eventBus) throws SQLException {

        MultiValueMap<Integer, DbPushNotification> pendingPushesMap = null;
        try {
            pendingPushesMap = PushNotificationController.getPendingPushesByType(helper);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (pendingPushesMap != null) {
            Set<Integer> keys = pendingPushesMap.keySet();
            for (Integer key : keys) {
                Collection<DbPushNotification> dbPushNotifications = pendingPushesMap.getCollection(key);
                for (DbPushNotification push : dbPushNotifications) {

                    launchNotificationActivity(helper, push, wsTas, context, eventBus);

                }
            }
        }
    }

    /**
     * Shows a pending push either as an in-app popup event or as a notification activity, then
     * raises a system notification. Kind-3 pushes from the current user are only marked processed.
     * When the alarm or its atomic version is not stored yet, loadAlarmAsync fetches it instead
     * and nothing is shown now.
     */
    public static void launchNotificationActivity(EVADatabaseHelper helper, DbPushNotification dbPushNotification, final WSITenantsApplicationServer wsTas, final Context context, final EventBus eventBus) throws SQLException {
        DbAlarm alarm = helper.queryEntityForId(DbAlarm.class, dbPushNotification.alarmId);
        boolean alarmUpdateAvailable = helper.alarmAtomicAvailable(dbPushNotification.alarmId, dbPushNotification.atomicId);

        if (dbPushNotification.userId.equals(EVApplication.mInstance.getConnection().getUserId())) {
            if (dbPushNotification.kind == 3) {
                PushNotificationController.markPushAsProcessed(helper, dbPushNotification, context);
                return;
            }
        }
        if (alarm != null && alarmUpdateAvailable) {
            LogWrapper.e("SyncAdapter", "NEED TO SHOW PUSH");
            // A running PushNotificationActivity is finished before the new intent is built, so
            // only the newest push is on screen.
            if (PushNotificationActivity.mInstance != null) {
                PushNotificationActivity.mInstance.finish();
            }

            // pushType 2 selects MissedPersonNotificationActivity_ with notification id 1; any
            // other push selects the SOS or alarm activity by the alarm's type.
            boolean isHeadsUp = dbPushNotification.pushType == 2;
            Intent activityIntent = null;
            if (isHeadsUp) {
                activityIntent = MissedPersonNotificationActivity_.intent(EVApplication.mInstance).push(dbPushNotification).notificationId(1).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).get();
            } else {
                if (DbAlarmType.isSos(alarm.alarmTypeId)) {
                    activityIntent = SOSNotificationActivity_.intent(EVApplication.mInstance).push(dbPushNotification).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).get();
                } else {
                    activityIntent = AlarmNotificationActivity_.intent(EVApplication.mInstance).push(dbPushNotification).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).get();
                }

            }

            String userId = null;
            try {
                userId = EVApplication.mInstance.getConnection().getUserId();
            } catch (Throwable t) {
                LogWrapper.e("SyncAdapter", "Error getting userId", t);
            }
            try {
                // Reloads the alarm type from the database so prioKey below uses stored values; a
                // failure is logged and the type as loaded is used.
                helper.getDao(DbAlarmType.class).refresh(alarm.alarmType);
            } catch (Throwable t) {
                LogWrapper.e("SyncAdapter", "Error refreshing alarm type (database might not be ready)", t);
            }
            // Parsed as (our activities running and not heads-up) or intent null. Inside the app
            // the current user's own kind-2 push shows nothing; otherwise a popup event is posted,
            // except that for a priority-3 type update or end pushes are skipped. Outside the app,
            // or for heads-up pushes, the activity is started under the same priority-3 rule.
            if (EVApplication.mInstance.getActivityAccountant().areThereAnyOfOurActivitiesRunning() && !isHeadsUp || activityIntent == null) {
                if (!TextUtils.isEmpty(dbPushNotification.userId) && dbPushNotification.userId.equals(userId) && dbPushNotification.kind == 2) {
                    // no popup for the current user's own push of kind 2
                } else {
                    if (alarm.alarmType != null) {
                        if (alarm.alarmType.prioKey == 3) {
                            if (!dbPushNotification.isUpdateOrEndPush()) {
                                eventBus.post(new Event.ShowNotificationPopUp(dbPushNotification));
                            }
                        } else {
                            eventBus.post(new Event.ShowNotificationPopUp(dbPushNotification));
                        }
                    } else {
                        eventBus.post(new Event.ShowNotificationPopUp(dbPushNotification));
                    }
                }
            } else {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (alarm.alarmType != null) {
                    if (alarm.alarmType.prioKey == 3) {
                        if (dbPushNotification.isUpdateOrEndPush()) {
                            LogWrapper.e("SyncAdapter", "ACTIVITY NOT STARTED - conditions not met");
                        } else {
                            try {
                                context.startActivity(activityIntent);
                            } catch (Throwable t) {
                                LogWrapper.e("SyncAdapter", "Error starting AlarmNotificationActivity", t);
                            }
                        }
                    } else {
                        try {
                            context.startActivity(activityIntent);
                        } catch (Throwable t) {
                            LogWrapper.e("SyncAdapter", "Error starting AlarmNotificationActivity", t);
                        }
                    }
                } else {
                    try {
                        context.startActivity(activityIntent);
                    } catch (Throwable t) {
                        LogWrapper.e("SyncAdapter", "Error starting AlarmNotificationActivity", t);
                    }
                }
            }
            // Generated for every push reaching this branch, whether a popup, an activity or
            // nothing was shown.
            EVAFirebaseMessagingService.generateAlarmNotification(EVApplication.mInstance, dbPushNotification, alarm);
        } else {
            LogWrapper.e("SyncAdapter", "{alarm == null || !alarmUpdateAvailable} ALARM = " + dbPushNotification.alarmId + "(ATOMIC = " + dbPushNotification.atomicId + ")");

            loadAlarmAsync(wsTas, dbPushNotification, helper, context);
        }
    }


    /**
     * Fetches the alarm of a push on a background executor and saves it with the push's atomicId,
     * so a later sync can show the push. pushType 3 uses the external-alarm endpoint, other types
     * the internal one. A 404, a 422 or an empty response marks the push processed so it is not
     * shown. The task ends with forceSync, whose run calls startNotificationForPendingPushes
     * again.
     */
    public static void loadAlarmAsync(final WSITenantsApplicationServer wsTas, final DbPushNotification dbPushNotification, final EVADatabaseHelper helper, final Context context) {
        final DbPushNotification pushNotification = dbPushNotification;
        final EVADatabaseHelper evaHelper = helper;
        runInBackground(() -> {
            ModelConverter converter = null;
            NetInternalAlarmGet alarmFromServer = null;
            DbAlarm alarm = null;
            String roleGet = null;
            try {
                converter = ModelConverter.getNotLocalizableInstance();
                if (pushNotification.pushType == 3) {
                    NetSingleExternalAlarmGet singleExternalAlarmGet = null;
                    try {
                        singleExternalAlarmGet = wsTas.getExternalAlarmById(pushNotification.alarmId);
                    } catch (RetrofitError retrofitEx) {
                        if ((retrofitEx.getResponse() != null && retrofitEx.getResponse().getStatus() == 404) || (retrofitEx.getResponse() != null && retrofitEx.getResponse().getStatus() == 422)) {
                            PushNotificationController.markPushAsProcessed(evaHelper, pushNotification, context);
                        }
                    }
                    if (singleExternalAlarmGet != null && singleExternalAlarmGet.alarm != null) {
                        NetExternalAlarmGet externalAlarmGet = singleExternalAlarmGet.alarm;
                        try {
                            DbExternalAlarmBundle dbExternal = converter.fromNetworkObject(externalAlarmGet);

                            final EVABaseDaoImpl<DbPushNotification, String> pushesDao;
                            pushesDao = evaHelper.getDao(DbPushNotification.class);
                            // Every push for this alarm gets assign_to_alarm set before the alarm
                            // itself is saved.
                            UpdateBuilder<DbPushNotification, String> updateBuilderPush = pushesDao.updateBuilder();
                            updateBuilderPush.where().eq("alarm_id", dbExternal.alarm.id);
                            updateBuilderPush.updateColumnValue("assign_to_alarm", true);
                            updateBuilderPush.update();

                            alarm = dbExternal.alarm;
                            // The saved alarm takes the push's atomicId, the value
                            // launchNotificationActivity later checks with alarmAtomicAvailable.
                            dbExternal.alarm.atomicId = pushNotification.atomicId;

                            evaHelper.createOrUpdateEntityForId(DbAlarm.class, dbExternal.alarm);
                            evaHelper.createOrUpdateEntityForId(DbExternalAlarmBundle.class, dbExternal);

                            EVABaseDaoImpl<DbAttachment, String> attachmentDaoAlarm;
                            attachmentDaoAlarm = evaHelper.getDao(DbAttachment.class);


                            // Same attachment upsert as in checkUnderwayAlarms: matched by server
                            // id, keeping an existing row's local _id.
                            if (externalAlarmGet.attachments != null && !externalAlarmGet.attachments.isEmpty()) {
                                for (NetAttachment netAttachment : externalAlarmGet.attachments) {
                                    DbAttachment newAttachment = converter.fromNetworkObject(netAttachment);

                                    DbAttachment attachment = attachmentDaoAlarm.queryBuilder().where().eq("id", newAttachment.id).queryForFirst();

                                    newAttachment.alarm = dbExternal.alarm;

                                    if (attachment != null) {
                                        newAttachment._id = attachment._id;
                                        attachmentDaoAlarm.update(newAttachment);
                                    } else {
                                        attachmentDaoAlarm.createIfNotExists(newAttachment);
                                    }
                                }
                            }

                        } catch (Throwable e) {
                            LogWrapper.e("SyncAdapter", "save attachments", e);
                        }
                    } else {
                        PushNotificationController.markPushAsProcessed(EVApplication.mInstance.getDatabaseHelper(), dbPushNotification, context);
                    }
                } else {
                    NetSingleInternalAlarmGet alarmFromNetwork = null;
                    try {
                        alarmFromNetwork = wsTas.getAlarmById(pushNotification.alarmId);
                    } catch (RetrofitError retrofitEx) {
                        if ((retrofitEx.getResponse() != null && retrofitEx.getResponse().getStatus() == 404) || (retrofitEx.getResponse() != null && retrofitEx.getResponse().getStatus() == 422)) {
                            PushNotificationController.markPushAsProcessed(evaHelper, pushNotification, context);
                        }
                    }
                    if (alarmFromNetwork != null && alarmFromNetwork.alarm != null) {
                        alarmFromServer = alarmFromNetwork.alarm;

                        try {

                            alarm = converter.fromNetworkObject(alarmFromServer);

                            final EVABaseDaoImpl<DbPushNotification, String> pushesDao = evaHelper.getDao(DbPushNotification.class);
                            UpdateBuilder<DbPushNotification, String> updateBuilderPush = pushesDao.updateBuilder();
                            updateBuilderPush.where().eq("alarm_id", alarm.id);
                            updateBuilderPush.updateColumnValue("assign_to_alarm", true);
                            updateBuilderPush.update();

                            // Same atomicId rule as for external alarms: the push's version is
                            // stored with the alarm.
                            alarm.atomicId = pushNotification.atomicId;
                            SaveRelatedObjects.saveDbAlarmRelatedObjects(alarm, alarmFromServer, evaHelper, converter);
                            String initiator = "";
                            try {
                                initiator = EVApplication.mInstance.getConnection().getSession().userSettings.id;
                                roleGet = EVApplication.mInstance.getConnection().getSession().userSettings.role;
                            } catch (NullPointerException ne) {
                                LogWrapper.w("SyncAdapter", "getUserID", ne);
                            }

                            // Same heartbeat shutdown as in checkUnderwayAlarms when the fetched
                            // alarm is an active SOS alarm raised by this user.
                            if (alarm.initiatorId.equals(initiator) && alarm.isActive() && DbAlarmType.isSos(alarm.alarmTypeId)) {
                                EVApplication.mInstance.getEventBus().post(new Event.ResetHeartbeatIcon());
                                EVApplication.mInstance.stopMovementSensorService();
                                EVApplication.mInstance.closeAllOpenHeartbeatAlarms();
                                EVApplication.mInstance.setFallDetectionUsage(false);
                                EVApplication.mInstance.dismissHeartbeatNotification();

                                DbHeartbeat hb = null;

                                hb = evaHelper.getDao(DbHeartbeat.class).queryBuilder().where().eq("is_active", true).queryForFirst();

                                if (hb != null) {
                                    hb.isActive = false;
                                    evaHelper.createOrUpdateEntityForId(DbHeartbeat.class, hb);
                                }

                                try {

                                    if (EVApplication.mInstance.needStopHeartbeatSOSAlarm()) {
                                        stopAlarm(alarm.id, context.getString(R.string.heartbeat_confirm));
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            // Contact-list links are inserted only when the alarm and list pair is
                            // not stored yet.
                            List<String> contactListIds = alarmFromServer.contactListIds;
                            if (contactListIds != null) {

                                for (String contactListId : contactListIds) {

                                    DbAlarmContactLists alarmContactList = new DbAlarmContactLists();
                                    alarmContactList.alarmId = alarm.id;
                                    alarmContactList.contactListId = contactListId;
                                    final EVABaseDaoImpl<DbAlarmContactLists, String> alarmContListsDAO = evaHelper.getDao(DbAlarmContactLists.class);
                                    DbAlarmContactLists contLists = null;

                                    contLists = alarmContListsDAO.queryBuilder().
                                            where().
                                            eq("alarm_id", alarm.id).
                                            and().
                                            eq("contact_list_id", contactListId).
                                            queryForFirst();

                                    if (contLists == null) {
                                        alarmContListsDAO.createOrUpdate(alarmContactList);
                                    }
                                }
                            }

                            // Same guest rule as in checkUnderwayAlarms: with the geofence check
                            // on, alarms raised by others are recorded as hidden.
                            if (roleGet != null && roleGet.equalsIgnoreCase("GUEST") && !(alarm.initiatorId != null && alarm.initiatorId.equalsIgnoreCase(initiator))) {
                                final EVABaseDaoImpl<DbLocationSettings, String> settingsDao = evaHelper.getDao(DbLocationSettings.class);
                                DbLocationSettings settingsDb = settingsDao.queryBuilder().queryForFirst();
                                if (settingsDb != null) {
                                    if (settingsDb.guestGeofenceCheck) {
                                        final EVABaseDaoImpl<DbHiddenAlarm, String> hiddenDao = evaHelper.getDao(DbHiddenAlarm.class);
                                        try {
                                            hiddenDao.createOrUpdate(new DbHiddenAlarm(alarm.id));
                                        } catch (Exception e) {
                                            LogWrapper.i("SyncAdapter", "hiddenAlarm already exist in DB");
                                        }
                                    }
                                }
                            }

                        } catch (Throwable e) {
                            LogWrapper.e("SyncAdapter", "closeHeartbeat", e);
                        }
                    } else {
                        LogWrapper.e("SyncAdapter", "ALARM == null after single request");
                        PushNotificationController.markPushAsProcessed(EVApplication.mInstance.getDatabaseHelper(), dbPushNotification, context);
                    }
                }
            } catch (Throwable t) {
                LogWrapper.w("SyncAdapter", "LOAD SINGLE ALARM", t);
            }
            // Runs after errors as well, so every fetch attempt is followed by a new sync.
            SyncAdapter.forceSync(context, "alarm request", "load alarm in async");
        });
    }


    /**
     * Uploads each locally created alarm in list order and reports whether all went through. An
     * empty list counts as success and clears the application's retry flags. A failing alarm does
     * not stop the loop; its index is collected, and only a non-empty failure set makes sentOK
     * false.
     */
    public SentResult sendOutgoingAlarmsToServer(
                                         final WSITenantsApplicationServer wsTas,
                                         final EVADatabaseHelper helper,
                                         ModelConverter modelConverter,
                                         List<DbAlarmCreate> outgoingAlarmList
    ) throws IOException, SQLException {
        final EVABaseDaoImpl<DbAlarmCreate, String> alarmCreates = helper.getDao(DbAlarmCreate.class);

        SentResult result = new SentResult();

        if (outgoingAlarmList == null || outgoingAlarmList.isEmpty()) {
            result.sentOK = true;
            EVApplication.mInstance.retrySendOutAlarm = false;
            EVApplication.mInstance.retrySendOutAlarmFromList = false;
            return result;
        }

        LogWrapper.i("SyncAdapter", "Uploading new alarms to server: alarms");
        eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncRunning(context.getString(R.string.syncadapter_status_uploading_new_alarms))));

        Set<Integer> alarmsSendFailed = new HashSet<>(outgoingAlarmList.size());

        boolean startLocationListeningForSOSAlarm = false;
        boolean restAlarmFromTypeIsExisting = false;

        DbAlarmCreate alarm = null;

        for (int i = 0; i < outgoingAlarmList.size(); ++i) {
            try {
                // Send everything to server
                eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncRunning(String.format(context.getString(R.string.syncadapter_status_sending_alarm), (i + 1), outgoingAlarmList.size()))));

                alarm = outgoingAlarmList.get(i);

                NetAlarmCreate requestAlarm = modelConverter.fromDatabaseObject(alarm, context);

                // An SOS raised by the heartbeat is deleted unsent when the application says the
                // heartbeat SOS must be stopped; any other SOS first stops the heartbeat SOS state
                // and is then sent.
                if (DbAlarmType.isSos(requestAlarm.alarmTypeId)) {
                    if (alarm.isFromHeartBeat) {
                        if (EVApplication.mInstance.needStopHeartbeatSOSAlarm()) {
                            alarmCreates.delete(alarm);
                            EVApplication.mInstance.stopHeartbeatSOSAlarm(false);
                            continue;
                        }
                    } else {
                        EVApplication.mInstance.stopHeartbeatSOSAlarm(false);
                    }
                }
                EvaNetIdsListResponse evaNetIdsListResponse = wsTas.createAlarm(requestAlarm);

                // The server's new alarm ids are stored comma-joined with the upload date: ids [a,
                // b] become "a,b". A null or empty id list leaves the row unchanged.
                if (evaNetIdsListResponse != null && evaNetIdsListResponse.ids != null && !evaNetIdsListResponse.ids.isEmpty()) {
                    alarm.assignedId = TextUtils.join(",", evaNetIdsListResponse.ids);
                    alarm.dateUploaded = new Date(EVAUtils.getCurrentTime());
                    alarmCreates.update(alarm);
                }

            } catch (RetrofitError re) {
                // 422: the response body goes into assignedId, the row is marked uploaded and
                // alarmFromTypeIsExisting is set, which onPerformSync reports as
                // CreatedAlarmIsAlreadyExisting. Neither 422 nor 403 counts as a failed upload.
                if (alarm != null && re.getResponse() != null && re.getResponse().getStatus() == 422) {
                    LogWrapper.e("SyncAdapter", "error uploading alarm 422: " + outgoingAlarmList.get(i), re);
                    alarm.assignedId = IOUtils.toString(re.getResponse().getBody().in(), "UTF-8");
                    alarm.dateUploaded = new Date(EVAUtils.getCurrentTime());
                    alarmCreates.update(alarm);
                    result.alarmFromTypeIsExisting = true;
                } else if (alarm != null && re.getResponse() != null && re.getResponse().getStatus() == 403) {
                    alarm.dateUploaded = new Date(EVAUtils.getCurrentTime());
                    alarmCreates.update(alarm);
                    if (EVApplication.mInstance.getLocation() != null && EVApplication.mInstance.getLocation().hasSOSModule && helper.isSOSAlarmActive()) {
                        startLocationListeningForSOSAlarm = true;
                    } else {
                        restAlarmFromTypeIsExisting = true;
                    }
                } else {
                    // a 502 response is neither counted as failure nor logged
                    if (re.getResponse() == null || re.getResponse() != null && re.getResponse().getStatus() != 502) {
                        alarmsSendFailed.add(i);
                        LogWrapper.e("SyncAdapter", "error uploading alarm " + outgoingAlarmList.get(i), re);
                    }
                }
            } catch (Throwable t) {
                // Any other exception, for example from conversion, counts this index as failed.
                alarmsSendFailed.add(i);
                LogWrapper.e("SyncAdapter", "error uploading alarm " + outgoingAlarmList.get(i), t);
            }
        }
        if (startLocationListeningForSOSAlarm) {
            eventBus.post(new Event.StartNewSOSAlarm());
        } else if (restAlarmFromTypeIsExisting) {
            eventBus.post(new Event.ForbiddenToCreateAlarm());
        }

        // All sent: retry flags cleared, the last sync date updated and a success status posted.
        if (alarmsSendFailed.isEmpty()) {

            result.sentOK = true;
            EVApplication.mInstance.retrySendOutAlarm = false;
            EVApplication.mInstance.retrySendOutAlarmFromList = false;
            EVApplication.mInstance.setLastSyncDate(EVAUtils.getCurrentTime());
            eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncCompleted(getContext().getString(R.string.syncadapter_status_sending_alarm_success))));
            return result;
        } else {
            //Not deleting not sent files
            result.sentOK = false;
            eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncFailed(getContext().getString(R.string.syncadapter_status_sending_alarm_failed), null)));
            return result;
        }
    }

    /**
     * Replays queued task changes to the server one at a time, each in its own try so one failure
     * does not stop the rest. action 1 sends an un-complete, any other value a complete, on the
     * external or internal endpoint of the stored alarm. taskListReload only adds a ReloadTaskView
     * event at the end.
     */
    public static void sendTasksInProgressToServer(Context context, boolean taskListReload) {
        WebServicesFactory instance = WebServicesFactory.getInstance();
        final WSITenantsApplicationServer wsTas = instance.getWsTas();
        EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();

        List<DbTaskInProgress> inProgressTasks = helper.queryForTasksInProgress();
        if (inProgressTasks != null) {
            for (DbTaskInProgress task : inProgressTasks) {

                try {
                    DbAlarm alarm = helper.queryEntityForId(DbAlarm.class, task.alarmId);
                    // An attached photo is uploaded first and its local file deleted;
                    // uploadAttachment catches its own errors, so the file is deleted and the task
                    // goes on whatever the upload result.
                    if (task.attachment != null) {
                        uploadAttachment(task.alarmId, task.attachment, context, alarm.isExternal);

                        File f = new File(task.attachment);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                    if (task.action == 1) {
                        if (alarm.isExternal) {
                            wsTas.unCompleteExternalTask(task.alarmId, task.listId, task.taskId, new NetMessage(task.message, new Date(task.timestamp)));
                        } else {
                            wsTas.unCompleteTask(task.alarmId, task.listId, task.taskId, new NetMessage(task.message, new Date(task.timestamp)));
                        }
                    } else {
                        if (alarm.isExternal) {
                            wsTas.completeExternalTask(task.alarmId, task.listId, task.taskId, new NetMessage(task.message, new Date(task.timestamp)));
                        } else {
                            wsTas.completeTask(task.alarmId, task.listId, task.taskId, new NetMessage(task.message, new Date(task.timestamp)));
                        }
                    }
                    // The queued task is deleted only after its DbTaskItem_State row is found and
                    // its pending status cleared; without that row the task stays queued and is
                    // sent again next time. A failed request skips both steps and keeps the task.
                    DbTaskItem_State taskState = helper.getDao(DbTaskItem_State.class).queryBuilder().where().eq("_id", task.taskItemID).queryForFirst();

                    if (taskState != null) {
                        taskState.pendingStatus = null;
                        helper.getDao(DbTaskItem_State.class).update(taskState);
                        helper.getDao(DbTaskInProgress.class).delete(task);
                    }

                } catch (Throwable t) {
                    LogWrapper.e("SyncAdapter", "sendTasksInProgressToServer", t);
                }
            }
        }
        if (taskListReload) {
            EVApplication.mInstance.getEventBus().post(new Event.ReloadTaskView());
        }
    }

    /**
     * Uploads an image as multipart part "image", scaling it first when it is larger than 800 px
     * in either dimension. The copy is written as JPEG quality 80 into the app files directory
     * under the original file name.
     */
    public static void uploadAttachment(String alarmId, String attachmentPath, Context context, boolean isExternal) {
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        // downscale large images to at most 800px before uploading
        String filePath = attachmentPath;
        try {
            // The orientation-corrected bitmap is preferred, with a plain decode as fallback; if
            // both give null, the size reads below throw and the original file is uploaded.
            Bitmap originBitmap = SessionAwareBaseActivity.rotateBitmapOrientation(attachmentPath);
            if (originBitmap == null) {
                originBitmap = BitmapFactory.decodeFile(filePath);
            }

            float maxWidth = 800f;
            float maxHeight = 800f;
            float ratioBitmap = maxWidth / (float) originBitmap.getWidth();
            float ratioMax = maxHeight / (float) originBitmap.getHeight();
            // Scale = min(800/width, 800/height), applied only below 1: 1600×1200 gives min(0.5,
            // 0.667) = 0.5, so 800×600; 400×300 gives 2 and the original file is sent unchanged.
            float finalRatio = ratioBitmap < ratioMax ? ratioBitmap : ratioMax;
            if (finalRatio < 1.0) {

                int finalWidth = Math.round((float) originBitmap.getWidth() * finalRatio);
                int finalHeight = Math.round((float) originBitmap.getHeight() * finalRatio);

                Bitmap resizedBitmap = Bitmap.createScaledBitmap(originBitmap, finalWidth, finalHeight, false);

                String[] fileParts = attachmentPath.split("/");
                String name = fileParts[fileParts.length - 1];
                FileOutputStream out = null;
                String filename = context.getFilesDir().getAbsolutePath() + "/" + name;
                // filePath switches to the copy before writing, so if writing throws, the path of
                // the partly written copy is what gets uploaded.
                filePath = filename;
                File f = new File(filename);
                out = new FileOutputStream(f);
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
                originBitmap.recycle();
                resizedBitmap.recycle();
            }

        } catch (Throwable t) {
            LogWrapper.e("SyncAdapter", "resize image", t);
        }
        multipartTypedOutput.addPart("image", new TypedFile("image/jpg", new File(filePath)));

        // Upload errors are logged and not rethrown, so callers cannot tell a failed upload from a
        // successful one.
        try {
            if (isExternal) {
                WebServicesFactory.getInstance().getWsTas().addExternalCustomAttachment(alarmId, multipartTypedOutput);
            } else {
                WebServicesFactory.getInstance().getWsTas().addCustomAttachment(alarmId, multipartTypedOutput);
            }

        } catch (Throwable t) {
            LogWrapper.e("SyncAdapter", "attachmentAPICall", t);
        }
        // The scaled copy is only scheduled for deletion at process exit, not removed now.
        if (!filePath.equals(attachmentPath)) {
            File resizedF = new File(filePath);
            resizedF.deleteOnExit();
        }
    }

    /**
     * Sends a read confirmation for each alarm and marks it CONFIRMED with detailsViewed SENDED.
     * Archived alarms are marked locally without a request. The request carries the atomicId when
     * one is stored and uses the external endpoint for external alarms. sentOK becomes false when
     * any confirmation failed other than with a 422.
     */
    public SentResult sendAlarmsReadConfirmationToServer(
            final WSITenantsApplicationServer wsTas,
            final EVADatabaseHelper helper,
            List<DbAlarm> alarmsConfirmation
    ) throws SQLException {
        final EVABaseDaoImpl<DbAlarm, String> alarmDao = helper.getDao(DbAlarm.class);
        SentResult result = new SentResult();
        if (alarmsConfirmation == null || alarmsConfirmation.isEmpty() || alarmDao == null) {
            result.sentOK = true;
            return result;
        }

        LogWrapper.i("SyncAdapter", "Uploading readConfirmation to server: " + alarmsConfirmation.size());
        eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncRunning(context.getString(R.string.syncadapter_status_uploading_alarms_read_confirmation))));
        Set<DbAlarm> alarmsConfirmationsSendFailed = new HashSet<>(alarmsConfirmation.size());{
            int i = 0;
            for (DbAlarm alarmToConfirmMaybe : alarmsConfirmation) {
                try {
                    i++;
                    eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncRunning(String.format(context.getString(R.string.syncadapter_status_sending_alarm_confirmation), i, alarmsConfirmation.size()))));
                    if (alarmToConfirmMaybe.isArchived) {
                        alarmToConfirmMaybe.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.CONFIRMED;
                        alarmToConfirmMaybe.confirmed = true;
                        alarmToConfirmMaybe.detailsViewed = DbAlarm.DetailsViewedState.SENDED;
                        try {
                            alarmDao.update(alarmToConfirmMaybe);
                        } catch (Throwable t) {
                            LogWrapper.e("SyncAdapter", "update SQLException", t);
                        }
                    } else {
                        if (TextUtils.isEmpty(alarmToConfirmMaybe.atomicId)) {
                            if (alarmToConfirmMaybe.isExternal) {
                                wsTas.externalAlarmReadConfirmations(alarmToConfirmMaybe.id, new NetAlarmReadAt(alarmToConfirmMaybe.readAt));
                            } else {
                                wsTas.alarmReadConfirmations(alarmToConfirmMaybe.id, new NetAlarmReadAt(alarmToConfirmMaybe.readAt));
                            }
                        } else {
                            if (alarmToConfirmMaybe.isExternal) {
                                wsTas.externalAlarmReadConfirmations(alarmToConfirmMaybe.id, alarmToConfirmMaybe.atomicId, new NetAlarmReadAt(alarmToConfirmMaybe.readAt));
                            } else {
                                wsTas.alarmReadConfirmations(alarmToConfirmMaybe.id, alarmToConfirmMaybe.atomicId, new NetAlarmReadAt(alarmToConfirmMaybe.readAt));
                            }
                        }
                        alarmToConfirmMaybe.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.CONFIRMED;
                        alarmToConfirmMaybe.confirmed = true;
                        alarmToConfirmMaybe.detailsViewed = DbAlarm.DetailsViewedState.SENDED;
                        alarmDao.update(alarmToConfirmMaybe);
                    }
                } catch (RetrofitError re) {
                    String response = "";
                    try {
                        // The body is read only when the response exists and its body is a
                        // TypedByteArray; otherwise the error is printed and response stays empty.
                        response = new String(((TypedByteArray) re.getResponse().getBody()).getBytes());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }


                    // A 422 counts as handled: unless the body contains "closed" the alarm is
                    // marked confirmed, and in every 422 case detailsViewed becomes SENDED and the
                    // row is saved.
                    if (re.getResponse() != null && re.getResponse().getStatus() == 422) {
                        if (!response.contains("closed")) {
                            LogWrapper.i("SyncAdapter", "already_confirmed");
                            alarmToConfirmMaybe.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.CONFIRMED;
                            alarmToConfirmMaybe.confirmed = true;
                        }

                        if (alarmToConfirmMaybe != null) {
                            alarmToConfirmMaybe.detailsViewed = DbAlarm.DetailsViewedState.SENDED;
                            try {
                                alarmDao.update(alarmToConfirmMaybe);
                            } catch (Throwable t) {
                                LogWrapper.e("SyncAdapter", "update SQLException", t);
                            }
                        }
                    } else {
                        LogWrapper.e("SyncAdapter", "error uploading alarm confirmation" + alarmToConfirmMaybe, re);
                        alarmsConfirmationsSendFailed.add(alarmToConfirmMaybe);
                    }
                } catch (Exception e) {
                    LogWrapper.e("SyncAdapter", "error uploading alarm confirmation" + alarmToConfirmMaybe, e);
                    alarmsConfirmationsSendFailed.add(alarmToConfirmMaybe);
                }
            }
        }
        if (alarmsConfirmationsSendFailed.isEmpty()) {
            result.sentOK = true;
        } else {
            //Not deleting not sent files
            result.sentOK = false;
        }
        return result;
    }

    /**
     * Returns null when there is nothing to send. EvacuationController sends the states and
     * updates the database on success; only SUCCESS posts UpdateEvacuationList. onPerformSync
     * ignores the returned value.
     */
    public EvacuationController.ServerResult sendEvacuationPendingStateChanges(WSITenantsApplicationServer wsTas, EVADatabaseHelper helper, List<DbEvacuation> affectedEvacuations) throws SQLException {
        if (affectedEvacuations == null || affectedEvacuations.isEmpty()) {
            return null;
        }
        LogWrapper.i("SyncAdapter", "Sending pending Evacuations to server... " + affectedEvacuations.size());
        EvacuationController ev = new EvacuationController(helper, wsTas);
        EvacuationController.ServerResult result = ev.tryUpdateEvacuationOnServerAndUpdateDatabaseOnSuccess(affectedEvacuations);
        if (EvacuationController.ServerResult.SUCCESS == result) {
            eventBus.post(new Event.UpdateEvacuationList());
        }
        return result;
    }

    /**
     * Each call creates a new single-thread executor; shutdown lets the one task finish and the
     * thread end, so tasks from separate calls run in parallel with no set order.
     */
    private static void runInBackground(Runnable task) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        executor.shutdown();
    }

    /**
     * Outcome of a send step; both flags start false, so a result counts as sent only after a
     * method sets sentOK.
     */
    public class SentResult {
        public boolean sentOK = false;
        public boolean alarmFromTypeIsExisting = false;
    }
}
