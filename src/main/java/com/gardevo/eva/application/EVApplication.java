/*
 * Holds the process-wide services and state that screens, the sync and workers reach through the
 * static mInstance. onCreate sets up the event bus, JSON, database and connection, registers this
 * object as a subscriber and posts a sticky DatabaseInitCompleted when ready. Settings live in
 * several SharedPreferences files, with most boolean flags in app.settings. The location, its
 * settings and the alarm-type permissions are cached in fields and loaded from the database on
 * first use. Timed and background work runs through WorkManager (heartbeat steps, websocket),
 * services (location, movement) and a one-shot executor that stores app-made SOS alarms in the
 * outgoing table and forces a sync.
 */
package com.gardevo.eva.application;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.gardevo.eva.activities.DocumentGroupActivity;
import com.gardevo.eva.activities.LoginMainActivity_;
import com.gardevo.eva.bestlocationstrategy.BaseLocationStrategy;
import com.gardevo.eva.bestlocationstrategy.LocationChangesListener;
import com.gardevo.eva.bestlocationstrategy.LocationUtils;
import com.gardevo.eva.controllers.DownloadProgressController;
import com.gardevo.eva.controllers.FallDetectionController;
import com.gardevo.eva.controllers.MapsController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbHeartbeat;
import com.gardevo.eva.database.model.DbHiddenAlarm;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.database.model.DbRBAC;
import com.gardevo.eva.database.model.DbTabPermission;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.location.DbLocation;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.fragments.NotificationDialogFragment;
import com.gardevo.eva.fragments.alarm_create.AlarmCreateBuilder;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.model.SaveRelatedObjects;
import com.gardevo.eva.network.events.NetEvents;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.network.model.request.NetSetPushSchedule;
import com.gardevo.eva.network.model.response.documents.NetDocumentFile;
import com.gardevo.eva.network.model.response.alarm.NetAlarmCoordinates;
import com.gardevo.eva.network.model.response.alarm.NetCoordinatesTmp;
import com.gardevo.eva.network.model.response.company.NetCoordinates;
import com.gardevo.eva.network.webservices.ServerSettings;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.service.MovementSensorService;
import com.gardevo.eva.service.worker.HeartbeatTimerWorker;
import com.gardevo.eva.service.worker.WebSocketWorker;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.WorkManagerUtils;
import com.google.gson.Gson;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.radaee.pdf.Global;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The application: owns the event bus, the Gson, the database helper and the connection status,
 * and keeps the app-wide state and settings that the screens, the sync and the workers share. The
 * manifest names its generated subclass EVApplication_.
 */
public class EVApplication extends Application {

    public static final String TAG = EVApplication.class.getSimpleName();
    /**
     * Tag shared by every heartbeat step, so one cancelAllWorkByTag removes the whole schedule.
     */
    public static final String HEARTBEAT_WORK = "heartbeat_timer";

    /**
     * Set in onCreate; ActivityAccountant and storageGranted read it and need onCreate to have
     * run.
     */
    public static EVApplication mInstance;

    public EventBus eventBus;
    public Gson gson;
    public EVADatabaseHelper databaseHelper;
    public EVAConnectionStatus connection;
    /**
     * volatile so threads other than the one running onCreate see the true value once it is set.
     */
    public volatile boolean initComplete = false;

    /**
     * Starts true, so a first check that finds the device offline counts as a change.
     */
    public boolean hasInternet = true;
    public boolean waitingForPermission = false;
    public boolean doingRelogin = false;
    public boolean runSyncSecondTime = false;
    public boolean retrySendOutAlarm = false;
    public boolean retrySendOutAlarmFromList = false;
    public boolean startingSocketService = false;
    public boolean wasInBackground = false;
    public boolean isSyncDone = false;
    public boolean heartbeatConfirmed = false;
    public String lastShowedAlarmId = "";
    public NotificationDialogFragment notificationDialog;
    public DbPushNotification mLastPush;
    /**
     * Replaced as a whole by setRbacChecker and reset to an empty list on ClearUserData, which
     * makes rbac() reload it.
     */
    public List<DbRBAC> rbacChecker = new ArrayList<>();
    /**
     * Keys of push tests still waiting for an answer; duplicates are allowed and each remove takes
     * out one.
     */
    public List<String> pushTestKeyList = new ArrayList<>();

    /**
     * Caches, like the two fields below; null means not loaded yet, and the getters then query
     * again.
     */
    private DbLocation location;
    private DbLocationSettings locationSettings;
    private DbTabPermission tabPermissions;
    /**
     * Selected alarms, matched by id rather than by object.
     */
    private final List<DbAlarm> checkedAlarms = new ArrayList<>();
    /**
     * Session ids without duplicates, held in memory only.
     */
    private final List<String> deletedSessions = new ArrayList<>();
    private final ActivityAccountant activityAccountant = new ActivityAccountant();
    private DocumentRotationHelper rotationHelper;
    private DownloadProgressController downloadProgress;
    private MapsController.MapsDownloadManagerAsyncTask asyncMapsTask;
    private boolean downloadRunning = false;
    private boolean downloadDialogOpen = false;
    private boolean needStopHeartbeatSOSAlarm = false;
    private boolean informAboutInet = false;
    private Location lastLocation;
    private BaseLocationStrategy locationStrategy;
    private FallDetectionController fallDetectionController;
    private LanguageIdentifier languageIdentifier;
    private NetworkStateCallback networkStateCallback;

    // ---------------------------------------------------------------- start

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so anything started below can already use mInstance.
        mInstance = this;
        eventBus = EventBus.getDefault();
        gson = WebServicesFactory.getInstance().createBaseGson();
        databaseHelper = new EVADatabaseHelper(this);
        connection = new EVAConnectionStatus(this);
        // Registered before any post below, so this object's @Subscribe methods receive events
        // from here on.
        eventBus.register(this);
        SyncAdapter.initPackageRelatedStuff(this);
        enableNetworkStateReceiver();
        // notify is false: only hasInternet is set, and nothing is posted during startup.
        checkInternetConnectivity(false);
        // Set before the connection is restored, so code run by restoreConnection already sees the
        // app as initialised.
        initComplete = true;
        connection.restoreConnection();
        // Sticky, so a subscriber that registers later still receives it.
        eventBus.postSticky(new Event.DatabaseInitCompleted());
    }

    public boolean isInitComplete() {
        return initComplete;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Gson getGson() {
        return gson;
    }

    public EVADatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public EVAConnectionStatus getConnection() {
        return connection;
    }

    public Locale locale() {
        // The first locale of the current configuration, which follows the user's language order.
        return getResources().getConfiguration().getLocales().get(0);
    }

    public ActivityAccountant getActivityAccountant() {
        return activityAccountant;
    }

    /** Counts the app's resumed screens, so the app knows when it went to the background. */
    public static class ActivityAccountant {
        /**
         * Number of resumed activities that reported through this object.
         */
        private int resumed = 0;

        public synchronized void activityResumed(Activity activity) {
            resumed++;
        }

        public synchronized void activityPaused(Activity activity) {
            // Clamped at zero in case a pause arrives without a matching resume; reaching zero
            // sets wasInBackground, which this class never clears.
            resumed = Math.max(0, resumed - 1);
            if (resumed == 0) {
                mInstance.wasInBackground = true;
            }
        }

        public synchronized boolean areThereAnyOfOurActivitiesRunning() {
            return resumed > 0;
        }
    }

    /** What the document screen showed, kept across its rotation. */
    public static class DocumentRotationHelper {
        public DocumentGroupActivity.State mCurrentState;
        public NetDocumentFile mCurrentNetFile;
        public int mCurrentOrientation;
    }

    public DocumentRotationHelper getRotationHelper() {
        // Made on first use; after resetDocumentRotationHelper the next call starts from a fresh,
        // empty helper.
        if (rotationHelper == null) {
            rotationHelper = new DocumentRotationHelper();
        }
        return rotationHelper;
    }

    public void resetDocumentRotationHelper() {
        rotationHelper = null;
    }

    // ---------------------------------------------------------------- preferences

    public SharedPreferences getSessionPrefs() {
        // Each name is its own private preferences file; the same name always returns the same
        // stored values.
        return getSharedPreferences("session.settings", MODE_PRIVATE);
    }

    public SharedPreferences getSecurePrefs() {
        return SecurePreferences.getEncryptedSharedPreferences(this);
    }

    public SharedPreferences getAppPrefs() {
        return getSharedPreferences("app.settings", MODE_PRIVATE);
    }

    public SharedPreferences getDownloadPrefs() {
        return getSharedPreferences("download.settings", MODE_PRIVATE);
    }

    public SharedPreferences getTranslationPrefs() {
        return getSharedPreferences("translation.settings", MODE_PRIVATE);
    }

    public SharedPreferences getAlarmListPref() {
        return getSharedPreferences("alarmlist.settings", MODE_PRIVATE);
    }

    /**
     * All boolean flags below go through this pair into app.settings; apply() updates the
     * in-memory values at once and writes to disk in the background.
     */
    private boolean flag(String key, boolean def) {
        return getAppPrefs().getBoolean(key, def);
    }

    private void setFlag(String key, boolean value) {
        getAppPrefs().edit().putBoolean(key, value).apply();
    }

    /**
     * true until resetFirstLaunch stores false.
     */
    public boolean isFirstLaunch() { return flag("first_launch", true); }
    public void resetFirstLaunch() { setFlag("first_launch", false); }
    public boolean isUserInformAboutGCM() { return flag("inform_gcm", false); }
    /**
     * Setter overload that shares the getter's name.
     */
    public void isUserInformAboutGCM(boolean informed) { setFlag("inform_gcm", informed); }
    public boolean wasPushRegistrationSuccessfully() { return flag("push_registration", false); }
    public void markPushRegistration(boolean success) { setFlag("push_registration", success); }
    public boolean isAppUpdateAsked() { return flag("app_update_later", false); }
    public void setAppUpdateAsLater() { setFlag("app_update_later", true); }
    public boolean isDownloadMarkedAsLater() { return flag("download_later", false); }
    public void markDownloadForLater(boolean later) { setFlag("download_later", later); }
    public boolean isFirstSyncDone() { return flag("first_sync_done", false); }
    public void setFirstSyncIsDone(boolean done) { setFlag("first_sync_done", done); }
    public boolean getResponsibilityState() { return flag("responsibility_asked", false); }
    public void setResponsibilityState(boolean asked) { setFlag("responsibility_asked", asked); }
    public boolean getExternalAlarmSupport() { return flag("external_alarm_support", false); }
    public void setExternalAlarmSupport(boolean support) { setFlag("external_alarm_support", support); }
    public boolean isMaintenanceModeOn() { return flag("maintenance_mode", false); }
    public void setMaintenanceMode(boolean on) { setFlag("maintenance_mode", on); }
    public boolean getStorageFullReminder() { return flag("storage_full_reminder", false); }
    public void setStorageFullReminder(boolean shown) { setFlag("storage_full_reminder", shown); }
    public boolean getBatteryOptimization() { return flag("battery_optimization_asked", false); }
    public void setBatteryOptimization(boolean asked) { setFlag("battery_optimization_asked", asked); }
    public void setBatteryIgnorApp(boolean ignored) { setFlag("battery_ignore_app", ignored); }
    public boolean getOverlayPermission() { return flag("overlay_asked", false); }
    public void setOverlayPermission(boolean asked) { setFlag("overlay_asked", asked); }
    public boolean getPolicyAccess() { return flag("policy_access_asked", false); }
    public void setPolicyAccess(boolean asked) { setFlag("policy_access_asked", asked); }
    public boolean getBackgroundLocation() { return flag("background_location_asked", false); }
    public void setBackgroundLocation(boolean asked) { setFlag("background_location_asked", asked); }
    public boolean isAutoRevokeAppPermissionsDisabled() { return flag("auto_revoke_asked", false); }
    public void setAutoRevokeAppPermissionsDisabled(boolean asked) { setFlag("auto_revoke_asked", asked); }
    public void setAllFilesAccess(boolean asked) { setFlag("all_files_asked", asked); }
    /**
     * true until doNotAskLocationPermission stores false.
     */
    public boolean shouldAskLocationPermission() { return flag("ask_location", true); }
    public void doNotAskLocationPermission() { setFlag("ask_location", false); }
    public boolean isHeartbeatRunning() { return flag("heartbeat_running", false); }
    public void setHeartbeatRunning(boolean running) { setFlag("heartbeat_running", running); }
    public boolean isHeartbeatSensorActive() { return flag("heartbeat_sensor", false); }
    public void setHeartbeatSensorUsage(boolean use) { setFlag("heartbeat_sensor", use); }
    public boolean needReloadLogo() { return flag("reload_logo", false); }
    public void resetLogoImage(boolean reload) { setFlag("reload_logo", reload); }
    public boolean isDemo() { return flag("demo_login", false); }
    public boolean wasDemo() { return flag("was_demo", false); }

    public void setAsDemoLogin(boolean demo) {
        // isDemo must be read before demo_login is overwritten: leaving a demo (true, then a call
        // with false) stores was_demo true, and any other call stores false.
        setFlag("was_demo", isDemo() && !demo);
        setFlag("demo_login", demo);
    }

    /**
     * 15 when nothing was stored.
     */
    public int getMyLastHeartbeatValue() { return getAppPrefs().getInt("last_heartbeat_value", 15); }
    public void setMyLastHeartbeatValue(int minutes) { getAppPrefs().edit().putInt("last_heartbeat_value", minutes).apply(); }
    /**
     * 0 means no heartbeat notification is recorded; dismissHeartbeatNotification then does
     * nothing.
     */
    public int getHeartbeatNotificationID() { return getAppPrefs().getInt("heartbeat_notification_id", 0); }
    public void setHeartbeatNotificationId(int id) { getAppPrefs().edit().putInt("heartbeat_notification_id", id).apply(); }
    /**
     * 0 when no sync was ever recorded.
     */
    public long getLastSyncDate() { return getAppPrefs().getLong("last_sync", 0); }
    public void setLastSyncDate(long time) { getAppPrefs().edit().putLong("last_sync", time).apply(); }
    public long getLastFCMTokenCheckDate() { return getAppPrefs().getLong("last_fcm_check", 0); }
    public void setLastFCMTokenCheckDate(long time) { getAppPrefs().edit().putLong("last_fcm_check", time).apply(); }
    public String getMyFCMToken() { return getAppPrefs().getString("fcm_token", ""); }
    public void setMyFCMToken(String token) { getAppPrefs().edit().putString("fcm_token", token).apply(); }

    /**
     * Stored as formatted text, not as a time value; null until first set.
     */
    public String getLastGooglePushDate() { return getAppPrefs().getString("last_google_push", null); }
    public String getLastEvalarmPushDate() { return getAppPrefs().getString("last_evalarm_push", null); }

    public void setGooglePushDate(long time) {
        // A new SimpleDateFormat with pattern "dd.MM.yyyy, HH:mm" in the current locale is made
        // per call, so no formatter is shared between threads.
        getAppPrefs().edit().putString("last_google_push", EVAUtils.convertDate(this, new java.text.SimpleDateFormat("dd.MM.yyyy, HH:mm", locale()), new Date(time))).apply();
    }

    public void setEvalarmPushDate(long time) {
        getAppPrefs().edit().putString("last_evalarm_push", EVAUtils.convertDate(this, new java.text.SimpleDateFormat("dd.MM.yyyy, HH:mm", locale()), new Date(time))).apply();
    }

    public String getMyUUID() {
        String uuid = getAppPrefs().getString("uuid", null);
        // Created and stored on the first request, so later calls return the same id for as long
        // as the stored preferences last.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            getAppPrefs().edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** The id under which this device reports to ESPA detectors: its own UUID. */
    public String getWifiID() {
        return getMyUUID();
    }

    /** Kept apart from the location, which each sync writes anew; a logout withdraws it. */
    public boolean userAgreeDataPolicy() {
        return flag("agree_data_policy", false);
    }

    public void setUserAgreeDataPolicy(boolean agree) {
        setFlag("agree_data_policy", agree);
        // Besides the flag, the loaded location row gets the same value; a failed save is logged
        // and the flag stays as written.
        DbLocation loc = getLocation();
        if (loc != null) {
            loc.userAgreeDataPolicy = agree;
            try {
                databaseHelper.getDao(DbLocation.class).createOrUpdate(loc);
            } catch (Throwable t) {
                LogWrapper.e(TAG, "setUserAgreeDataPolicy", t);
            }
        }
    }

    // ---------------------------------------------------------------- session and user

    public void setUserLogin() {
        setFlag("user_logged_in", true);
    }

    /** A user counts as logged in from a login until a logout that keeps no credentials. */
    public boolean isUserLoggedIn() {
        // Needs both the stored flag and credentials in the connection; before onCreate,
        // connection is null and the answer is false.
        return flag("user_logged_in", false) && connection != null && connection.getCredentials() != null;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Event.LogoutCompleted event) {
        // A relogin keeps both flags; only a plain logout clears the login and the data policy
        // consent.
        if (!event.relogin) {
            setFlag("user_logged_in", false);
            setFlag("agree_data_policy", false);
        }
    }

    public List<String> getDeletedSessionList() {
        return deletedSessions;
    }

    public void addDeletedSession(String id) {
        // The contains check keeps each id once.
        if (!deletedSessions.contains(id)) deletedSessions.add(id);
    }

    public void clearDeletedSessionList() {
        deletedSessions.clear();
    }

    public String getUserRole() {
        try {
            // A missing session or user settings throws inside the chain and yields null.
            return connection.getSession().userSettings.role;
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean isGuestUser() {
        // Calling equals on the constant makes a null role simply false.
        return "GUEST".equals(getUserRole());
    }

    public boolean isGuestUIUser() {
        String role = getUserRole();
        return "GUEST".equals(role) || "UI".equals(role);
    }

    /** Administrators are the roles above employee (UI) and guest. */
    public boolean isAdmin() {
        String role = getUserRole();
        // Any other non-null role, including one not named here, counts as admin.
        return role != null && !"GUEST".equals(role) && !"UI".equals(role);
    }

    public boolean isAdminWithVisitorLicense() {
        DbLocation loc = getLocation();
        // Needs a loaded location with the visitor module; otherwise false.
        return isAdmin() && loc != null && loc.hasVisitorModule;
    }

    public boolean isAdminWithPatrolRoundsLicense() {
        DbLocation loc = getLocation();
        return isAdmin() && loc != null && loc.hasPatrolRoundModule;
    }

    /** RFID tags carry alarms encrypted with the location's RFID key: only a location with one. */
    public boolean isAdminWithRFIDLicense() {
        DbLocationSettings settings = getLocationSettings();
        // A null or empty RFID key gives false.
        return isAdmin() && settings != null && !TextUtils.isEmpty(settings.getRFIDKey());
    }

    /** The maintenance mode switches the location's external (ESPA) alarm services. */
    public boolean isAdminWithMaintenance() {
        return isAdmin() && getExternalAlarmSupport();
    }

    public DbUser getAppUser() {
        try {
            // The user row whose id matches the session's user id; any failure gives null.
            String id = connection.getSession().userSettings.id;
            return (DbUser) databaseHelper.getDao(DbUser.class).queryBuilder().where().eq("id", id).queryForFirst();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Drops the cached user, so the connection reads it anew after the sync changed it. */
    public void updateAppUser() {
        if (connection != null) {
            // Only the cached field is cleared; nothing is read here.
            connection.mUser = null;
        }
    }

    public void setTabPermissions(DbTabPermission permission) {
        tabPermissions = permission;
    }

    public DbTabPermission getTabPermissions() {
        return tabPermissions;
    }

    /** Loads the alarm type permissions (RBAC) that the sync stored. */
    public void setRbacChecker() {
        try {
            // On a failed query the previous list stays.
            rbacChecker = new ArrayList<>(databaseHelper.getDao(DbRBAC.class).queryForAll());
        } catch (Throwable t) {
            LogWrapper.e(TAG, "setRbacChecker", t);
        }
    }

    private List<DbRBAC> rbac() {
        // An empty list triggers a reload on every check, so a location without RBAC rows queries
        // the table each time.
        if (rbacChecker == null || rbacChecker.isEmpty()) {
            setRbacChecker();
        }
        return rbacChecker;
    }

    public boolean hasRMAccess() {
        for (DbRBAC r : rbac()) {
            // true if any row allows the RM view.
            if (r.showRM) return true;
        }
        return false;
    }

    public boolean hasStopPermission(String alarmTypeId) {
        for (DbRBAC r : rbac()) {
            // TextUtils.equals treats two nulls as equal, so a row without a type id matches a
            // null argument.
            if (r.stop && TextUtils.equals(r.alarmTypeId, alarmTypeId)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- location

    public DbLocation getLocation() {
        if (location == null) {
            try {
                // First row of the table; a failed or empty query leaves null, so the next call
                // tries again.
                location = (DbLocation) databaseHelper.getDao(DbLocation.class).queryBuilder().queryForFirst();
            } catch (Throwable t) {
                LogWrapper.e(TAG, "getLocation", t);
            }
        }
        return location;
    }

    public void setLocation(DbLocation location) {
        this.location = location;
        // Settings are replaced only when the new location carries some; setLocation(null) keeps
        // the previous settings.
        if (location != null && location.settings != null) {
            locationSettings = location.settings;
        }
    }

    public DbLocationSettings getLocationSettings() {
        if (locationSettings == null) {
            DbLocation loc = getLocation();
            // Taken from the cached location, which is loaded if needed.
            if (loc != null) locationSettings = loc.settings;
        }
        return locationSettings;
    }

    public void setLocationSettings(DbLocationSettings settings) {
        this.locationSettings = settings;
    }

    public String getLocationId() {
        // "" when no id was saved.
        return getSessionPrefs().getString("location_id", "");
    }

    public void saveLocationId(String id) {
        getSessionPrefs().edit().putString("location_id", id).apply();
        EVAUtils.setMapsFolderPath(this, id);
    }

    /**
     * Keeps the tenant server of the CAS's answer: the highest weight, or with isAdded another
     * host than the current one. The tenant services are then built on it.
     */
    public void saveTasEndpoint(ServerSettings settings, boolean isAdded) {
        // A null answer or an empty server list leaves the saved endpoint unchanged.
        if (settings == null || settings.serverList.isEmpty()) {
            return;
        }
        String current = connection.getTasEndpoint();
        // With isAdded but no saved endpoint yet, getServer is used as in the plain case.
        ServerSettings.Server server = isAdded && current != null ? settings.getNextServer(current) : settings.getServer();
        connection.saveEndpoint(server.host);
        // The dynamic services are rebuilt on the chosen host with the connection's HTTP client.
        WebServicesFactory.getInstance().initDynamicWebservices(server.host, false, connection.getOkHttpClient());
    }

    public boolean isInterventionAlarm(DbAlarm alarm) {
        DbLocation loc = getLocation();
        // Needs the intervention service on the location and an active alarm; a null alarm gives
        // false.
        return alarm != null && loc != null && loc.hasInterventionService && alarm.isActive();
    }

    // ---------------------------------------------------------------- connectivity

    public boolean hasInternetConnection() {
        return hasInternet;
    }

    public void checkInternetConnectivity(boolean notify) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean online = false;
        if (cm != null) {
            // Offline when there is no ConnectivityManager or no active network.
            android.net.NetworkInfo info = cm.getActiveNetworkInfo();
            online = info != null && info.isConnected();
        }
        boolean changed = online != hasInternet;
        hasInternet = online;
        // Posts only on a change with notify set: going offline posts
        // NetworkConnectivityChanged(false) once, and a second offline check posts nothing.
        if (notify && changed) {
            eventBus.post(new Event.NetworkConnectivityChanged(online));
        }
    }

    /**
     * Whether the device itself is online, told apart from the app's server being unreachable;
     * the device's connectivity state answers it.
     */
    public void checkConnectionToGoogle(boolean notify) {
        checkInternetConnectivity(notify);
    }

    public boolean isSyncDone() {
        return isSyncDone;
    }

    public void setInformAboutInet(boolean inform) {
        informAboutInet = inform;
    }

    public void enableNetworkStateReceiver() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // The callback is registered only once; a second enable without a disable keeps the first
        // one.
        if (cm != null && networkStateCallback == null) {
            networkStateCallback = new NetworkStateCallback(this);
            cm.registerDefaultNetworkCallback(networkStateCallback);
        }
        // The manifest receiver is switched on with every call; DONT_KILL_APP keeps the process
        // running through the change.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, NetworkStateReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public void disableNetworkStateReceiver() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null && networkStateCallback != null) {
            cm.unregisterNetworkCallback(networkStateCallback);
            // Cleared so a later enable registers a fresh callback.
            networkStateCallback = null;
        }
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, NetworkStateReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static boolean storageGranted() {
        // From API 33 on this is true without a check; earlier versions test READ_EXTERNAL_STORAGE
        // through mInstance.
        if (Build.VERSION.SDK_INT > 32) {
            return true;
        }
        return ContextCompat.checkSelfPermission(mInstance, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void checkAndroidVersion() {
        // Only devices below Android 8.0 (API 26) get the event.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            eventBus.post(new Event.InformAboutNewAppVersion());
        }
    }

    // ---------------------------------------------------------------- push tests and push

    public void addPushTestKey(String key) {
        pushTestKeyList.add(key);
    }

    public void removeKeyFromPushTestList(String key) {
        pushTestKeyList.remove(key);
    }

    public void resetTestPushKeyList() {
        pushTestKeyList.clear();
    }

    /** Push tests whose answer did not come are failed tests. */
    public void checkPushTests() {
        if (!pushTestKeyList.isEmpty()) {
            // One event however many keys remain; the list is not cleared here.
            eventBus.post(new Event.PushCheckError());
        }
    }

    /**
     * Tells the user by a notification that the server ended the session; it leads to the login
     * screen and is removed by the next login (id 1338).
     */
    public void showPushOnLogout() {
        String channel = getString(com.telrinix.evalarm.prod.R.string.app_name);
        // The channel, whose id and name are both the app name, is set up before the notification
        // posts to it.
        WorkManagerUtils.createNotificationChannel(this, channel, channel, NotificationManager.IMPORTANCE_HIGH);
        // NEW_TASK is required to start an activity from outside an activity; CLEAR_TOP removes
        // screens above an existing login screen.
        Intent intent = new Intent(this, LoginMainActivity_.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 1338 serves as both the notification id and the pending intent's request code;
        // auto-cancel removes the notification on tap.
        NotificationManagerCompat.from(this).notify(1338, new NotificationCompat.Builder(this, channel)
                .setSmallIcon(com.telrinix.evalarm.prod.R.drawable.ic_launcher_transparent)
                .setContentTitle(channel)
                .setContentText(getString(com.telrinix.evalarm.prod.R.string.no_session_relogin))
                .setContentIntent(PendingIntent.getActivity(this, 1338, intent, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }

    public void setupSoundForNotification(Context context, int mode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        // Mode 1 sets the ringer to normal and the alarm stream to its maximum; any other mode
        // only mutes the notification stream. Flag 0 shows no volume UI.
        if (mode == 1) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        }
    }

    public void statWebSocketClientService(String caller) {
        // Skips while a start is pending or the worker reports running; within this class only
        // stopSocketService resets startingSocketService.
        if (startingSocketService || WebSocketWorker.isServiceRunning) {
            return;
        }
        startingSocketService = true;
        LogWrapper.d(TAG, "start websocket from " + caller);
        // KEEP leaves an already enqueued unique websocket work as it is.
        WorkManager.getInstance(this).enqueueUniqueWork(WebSocketWorker.TAG, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(WebSocketWorker.class).addTag(WebSocketWorker.TAG).build());
    }

    public void stopSocketService() {
        // Subscribers are told to disconnect before the work is cancelled.
        eventBus.post(new Event.DisconnectWSS());
        WorkManager.getInstance(this).cancelUniqueWork(WebSocketWorker.TAG);
        startingSocketService = false;
    }

    // ---------------------------------------------------------------- alarm list selection

    public List<DbAlarm> getCheckedAlarmsFromList() {
        return checkedAlarms;
    }

    public void resetCheckedAlarmsFromList() {
        checkedAlarms.clear();
    }

    public void setAlarmListCheckState(DbAlarm alarm, boolean checked) {
        // Because the old entry is removed first, marking the same id checked twice still leaves
        // one entry, holding the newer object.
        removeChecked(alarm);
        if (checked) checkedAlarms.add(alarm);
    }

    public void switchAlarmListCheckState(DbAlarm alarm) {
        // Toggles: removed if present, added otherwise.
        if (!removeChecked(alarm)) checkedAlarms.add(alarm);
    }

    private boolean removeChecked(DbAlarm alarm) {
        for (DbAlarm a : checkedAlarms) {
            if (TextUtils.equals(a.id, alarm.id)) {
                // Returning right after the removal ends the loop, so the list is not iterated
                // further once it has changed.
                checkedAlarms.remove(a);
                return true;
            }
        }
        return false;
    }

    public boolean onlyInfoAlarmSelected() {
        for (DbAlarm a : checkedAlarms) {
            if (!a.isInfoAlarm()) return false;
        }
        // An empty selection gives false.
        return !checkedAlarms.isEmpty();
    }

    /** Ends an alarm locally after the server took its abort or check-close. */
    public void abortAlarm(DbAlarm alarm, boolean notify) {
        // Abort stores CANCELLED; dismiss stores STOPPED.
        endAlarmLocally(alarm, DbAlarm.State.CANCELLED, notify);
    }

    public void dismissAlarm(DbAlarm alarm, boolean notify) {
        endAlarmLocally(alarm, DbAlarm.State.STOPPED, notify);
    }

    private void endAlarmLocally(DbAlarm alarm, DbAlarm.State state, boolean notify) {
        try {
            // The state is set on the passed object first; if the update fails, notify still
            // forces the sync.
            alarm.currentStatus = state;
            databaseHelper.getDao(DbAlarm.class).update(alarm);
        } catch (Throwable t) {
            LogWrapper.e(TAG, "endAlarmLocally", t);
        }
        if (notify) {
            SyncAdapter.forceSync(this, alarm.id, TAG);
        }
    }

    // ---------------------------------------------------------------- downloads

    public DownloadProgressController getDownloadProgress() { return downloadProgress; }
    public void setDownloadProgress(DownloadProgressController progress) { downloadProgress = progress; }
    public void resetDownloadProgress() { downloadProgress = null; }
    /** No maps download holds the progress (none running or paused), so new downloads may be offered. */
    public boolean isDownloadProgressAvailable() { return downloadProgress == null; }
    public void setDownloadRunning(boolean running) { downloadRunning = running; }
    public void setDownloadDialogOpen(boolean open) { downloadDialogOpen = open; }
    public MapsController.MapsDownloadManagerAsyncTask getAsyncMapsTask() { return asyncMapsTask; }
    public void setAsyncMapsTask(MapsController.MapsDownloadManagerAsyncTask task) { asyncMapsTask = task; }

    public void initPDFLib(Activity activity) {
        Global.Init(activity);
    }

    public LanguageIdentifier getLanguageIdentifier() {
        if (languageIdentifier == null) {
            // Made once and reused for every later call.
            languageIdentifier = LanguageIdentification.getClient();
        }
        return languageIdentifier;
    }

    // ---------------------------------------------------------------- position

    private final LocationChangesListener locationListener = new LocationChangesListener() {
        @Override public void onConnected() { }
        @Override public void onConnectionStatusChanged() { }
        // Failures are only logged.
        @Override public void onFailure(String message) { LogWrapper.w(TAG, "location: " + message); }
        // Each fix replaces lastLocation, which bestLocation prefers.
        @Override public void onLocationChanged(Location location) { lastLocation = location; }
    };

    public void initGPSandNetwork() {
        if (locationStrategy == null) {
            // Created once and then reused.
            locationStrategy = LocationUtils.getLocationStrategy(this);
        }
    }

    public void startLocationListening() {
        initGPSandNetwork();
        // initGPSandNetwork runs first, so locationStrategy is never null here.
        locationStrategy.startListeningForLocationChanges(locationListener);
    }

    public void stopLocationListening() {
        // Calling stop before any start does nothing.
        if (locationStrategy != null) {
            locationStrategy.stopListeningForLocationChanges();
        }
    }

    /** Intervention alarms report the user's way to the site from LocationUpdateService. */
    public void startLocationListeningForInterventionAlarm() {
        ContextCompat.startForegroundService(this, new Intent(this, com.gardevo.eva.service.LocationUpdateService.class).setAction("START_SERVICE"));
    }

    private Location bestLocation() {
        // Falls back to the last known location when no fix has arrived; both can be null.
        return lastLocation != null ? lastLocation : LocationUtils.LastKnownLocation;
    }

    public NetAlarmCoordinates getLastCoordinates() {
        Location l = bestLocation();
        // null with no position; the time is that of the fix.
        return l == null ? null : new NetAlarmCoordinates(l.getLatitude(), l.getLongitude(), l.getAccuracy(), new Date(l.getTime()));
    }

    public NetCoordinates getLastCoordinatesObject() {
        Location l = bestLocation();
        // Unlike the other two getters, returns an empty object instead of null.
        return l == null ? new NetCoordinates() : new NetCoordinates(l.getLatitude(), l.getLongitude(), l.getAccuracy(), l.getProvider(), l.getTime());
    }

    public NetCoordinatesTmp getLastCoordinatesTmpObject() {
        Location l = bestLocation();
        return l == null ? null : new NetCoordinatesTmp(l.getLatitude(), l.getLongitude(), l.getAccuracy());
    }

    // ---------------------------------------------------------------- heartbeat

    /**
     * Schedules the timer's steps from its last confirmation: level 1 and 2 warnings before the
     * end, level 3 (the alarm) at the end. The worker acts only for the current notification id.
     */
    public void startNewHeartbeatTimer(DbHeartbeat heartbeat) {
        setHeartbeatNotificationId(heartbeat.notificationId);
        setHeartbeatRunning(true);
        // Without a recorded confirmation the timer counts from now; interval and warning levels
        // are in seconds.
        long confirmed = heartbeat.lastConfirmation != null ? heartbeat.lastConfirmation.getTime() : System.currentTimeMillis();
        long end = confirmed + heartbeat.interval * 1000L;
        long now = System.currentTimeMillis();
        // E.g. confirmed at T with interval 900 and warnings 120 and 60: the steps run now (level
        // 0), at T+780 s, T+840 s and T+900 s.
        long[] at = {now, end - heartbeat.warningLevel1 * 1000L, end - heartbeat.warningLevel2 * 1000L, end};
        List<OneTimeWorkRequest> steps = new ArrayList<>();
        for (int level = 0; level < at.length; level++) {
            // Level 0 is always kept; a later level at or before the confirmation is dropped, e.g.
            // interval 60 with warningLevel1 120 would put level 1 at T-60 s.
            if (level > 0 && at[level] <= confirmed) continue;
            // A step already due but after the confirmation gets delay 0 and runs at once.
            steps.add(new OneTimeWorkRequest.Builder(HeartbeatTimerWorker.class)
                    .setInitialDelay(Math.max(0, at[level] - now), TimeUnit.MILLISECONDS)
                    .setInputData(new Data.Builder().putInt("heartbeat_id", heartbeat.notificationId).putInt("heartbeat_level", level).build())
                    .addTag(HEARTBEAT_WORK)
                    .build());
        }
        // Old steps are cancelled before the new ones are enqueued, so a restarted timer never
        // mixes with the previous schedule.
        WorkManager.getInstance(this).cancelAllWorkByTag(HEARTBEAT_WORK);
        for (OneTimeWorkRequest step : steps) {
            WorkManager.getInstance(this).enqueue(step);
        }
    }

    /** Cancels the scheduled timer steps and silences a ringing one. */
    public void closeAllOpenHeartbeatAlarms() {
        WorkManager.getInstance(this).cancelAllWorkByTag(HEARTBEAT_WORK);
        HeartbeatTimerWorker.stopPlaySound();
    }

    /** The push channel's keep-alive runs in the websocket work: it is cancelled with it. */
    public void closeAllOpenPushHeartbeatAlarms() {
        WorkManager.getInstance(this).cancelUniqueWork(WebSocketWorker.TAG);
    }

    public void dismissHeartbeatNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int id = getHeartbeatNotificationID();
        // Skipped when no id was stored (0).
        if (nm != null && id != 0) {
            nm.cancel(id);
        }
    }

    public void confirmHeartbeatPrecess() {
        // Nothing here sets heartbeatConfirmed back to false.
        heartbeatConfirmed = true;
        eventBus.post(new Event.ConfirmHeartbeatMovement());
    }

    public void stopHeartbeatSOSAlarm(boolean stop) {
        needStopHeartbeatSOSAlarm = stop;
    }

    public boolean needStopHeartbeatSOSAlarm() {
        return needStopHeartbeatSOSAlarm;
    }

    public void startMovementSensorService() {
        // A plain service start, unlike the foreground start used for location updates.
        startService(new Intent(this, MovementSensorService.class).setAction("START_SERVICE"));
    }

    public void stopMovementSensorService() {
        stopService(new Intent(this, MovementSensorService.class));
    }

    public void setFallDetectionUsage(boolean use) {
        // The setting is stored even without an accelerometer; there no controller is made and
        // nothing is activated.
        setFlag("fall_detection", use);
        if (fallDetectionController == null) {
            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (sm == null || sm.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) == null) return;
            // Made once; later calls only switch it on or off.
            fallDetectionController = new FallDetectionController(sm);
        }
        fallDetectionController.setActivated(use);
    }

    // ---------------------------------------------------------------- SOS alarms made by the app

    public void createSOSAlarmInBackground(Context context, String message) {
        // Only this path listens for a position first; the heartbeat and fall detection paths pass
        // true and skip it.
        createSOSAlarm(message, false);
    }

    public void createAlarmFromFallDetection() {
        createSOSAlarm(getString(com.telrinix.evalarm.prod.R.string.sos_message_fall_detected), true);
    }

    public void createAlarmForHeartbeat(Context context, boolean confirmed, String message) {
        createSOSAlarm(message, true);
    }

    /**
     * Saves an SOS alarm in the outgoing table as the SOS screen does; the sync sends it.
     */
    private void createSOSAlarm(String message, boolean fromHeartbeat) {
        // A new single-thread executor per alarm; shutdown right after submitting still lets the
        // task run, then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                if (!fromHeartbeat) {
                    // as the NFC SOS does: the position gets 3 seconds (a heartbeat listens already)
                    startLocationListening();
                    // The wait blocks only the executor thread.
                    Thread.sleep(3000);
                    if (!isHeartbeatRunning()) stopLocationListening();
                }
                EVABaseDaoImpl<DbAlarmType, String> typeDao = databaseHelper.getDao(DbAlarmType.class);
                // The SOS type is looked up by its fixed id.
                DbAlarmType sos = typeDao.queryBuilder().where().eq("id", "9000000000").queryForFirst();
                AlarmCreateBuilder builder = new AlarmCreateBuilder();
                builder.setEventBus(eventBus);
                builder.appendType(sos, false);
                builder.setAlarmConfirmed(true);
                builder.setAlarmMessage(message);
                // null when no position is known.
                builder.setAlarmCoordinates(getLastCoordinates());
                NetAlarmCreate alarm = builder.create();
                ModelConverter converter = ModelConverter.getNotLocalizableInstance();
                DbAlarmCreate dbObject = converter.fromNetworkObject(alarm);
                dbObject.isFromHeartBeat = fromHeartbeat;
                EVABaseDaoImpl<DbAlarmCreate, String> dao = databaseHelper.getDao(DbAlarmCreate.class);
                // An existing row with the same id is not overwritten.
                dao.createIfNotExists(dbObject);
                // Related objects are saved after the alarm row they belong to.
                SaveRelatedObjects.saveDbAlarmCreateRelatedObjects(dbObject, alarm, databaseHelper, converter);
                // Sticky, so a screen opened later still sees the pending state.
                eventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncOutgoingAlarmsPending("")));
                // The sync sends the stored alarm; this method does not send it itself.
                SyncAdapter.forceSync(this, "CREATE_SOS", TAG);
            } catch (Throwable t) {
                // Any failure is only logged, and the remaining steps are skipped.
                LogWrapper.e(TAG, "createSOSAlarm", t);
            }
        });
        executor.shutdown();
    }

    // ---------------------------------------------------------------- events nothing else handles

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Event.ClearUserData event) {
        // Besides the database, the cached location, settings and permissions are dropped so the
        // next reads query the database again.
        databaseHelper.clearDatabase();
        location = null;
        locationSettings = null;
        rbacChecker = new ArrayList<>();
        setFirstSyncIsDone(false);
        // Ends a demo login; was_demo records whether one was active.
        setAsDemoLogin(false);
        getTranslationPrefs().edit().clear().apply();
        getDownloadPrefs().edit().clear().apply();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.StartLocationListeningForSOSAlarm event) {
        startLocationListening();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.StopLocationListeningForSOSAlarm event) {
        // Listening continues while a heartbeat runs.
        if (!isHeartbeatRunning()) stopLocationListening();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.StartLocationListeningForInterventionAlarm event) {
        startLocationListeningForInterventionAlarm();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.StopLocationListeningForInterventionAlarm event) {
        stopService(new Intent(this, com.gardevo.eva.service.LocationUpdateService.class));
    }

    /**
     * A guest sees the alarms of others only inside the location's geofence: once the last fix
     * lies within the radius, the alarms the sync hid are shown again.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Event.CheckMyLocation event) {
        Location l = bestLocation();
        DbLocation loc = getLocation();
        DbLocationSettings settings = getLocationSettings();
        // Any missing input ends the check with no change.
        if (l == null || loc == null || settings == null || event.alarmList == null) return;
        float[] distance = new float[1];
        // distanceBetween writes meters into distance[0]; e.g. 80 m against a radius of 100
        // unhides the listed alarms, while 120 m changes nothing.
        Location.distanceBetween(l.getLatitude(), l.getLongitude(), loc.latitude, loc.longitude, distance);
        if (distance[0] > settings.geofenceRadius) return;
        try {
            DeleteBuilder<DbHiddenAlarm, ?> delete = databaseHelper.getDao(DbHiddenAlarm.class).deleteBuilder();
            // Only the hidden-alarm rows listed in the event are deleted.
            delete.where().in("id", event.alarmList);
            delete.delete();
            eventBus.post(new Event.UpdateInformationEvent());
        } catch (Throwable t) {
            LogWrapper.e(TAG, "CheckMyLocation", t);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.DisplayRotation event) {
        // Stores the orientation in the rotation helper, creating the helper if needed.
        getRotationHelper().mCurrentOrientation = event.orientation;
    }

    /** The read confirmation is queued for the sync, which sends it. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Event.AlarmReadConfirmationEvent event) {
        try {
            // All three read states are set before one update; a failure is logged and no sync is
            // forced.
            event.dbAlarm.readAt = event.readAt;
            event.dbAlarm.detailsViewed = DbAlarm.DetailsViewedState.VIEWED;
            event.dbAlarm.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.READ;
            databaseHelper.getDao(DbAlarm.class).update(event.dbAlarm);
            SyncAdapter.forceSync(this, event.dbAlarm.id, TAG);
        } catch (Throwable t) {
            LogWrapper.e(TAG, "AlarmReadConfirmationEvent", t);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Event.PushScheduleEvent event) {
        try {
            // A direct service call on the background thread; failures are only logged.
            WebServicesFactory.getInstance().getWsTas().setPushSchedule(event.pushSchedule);
        } catch (Throwable t) {
            LogWrapper.e(TAG, "PushScheduleEvent", t);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.StartRFIDReading event) {
        // RFID reading is started as an NFC scan.
        eventBus.post(new Event.StartNFCScan());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(NetEvents.CreateCustomEvent event) {
        // Logged at error level.
        LogWrapper.e(TAG, event.title + " " + event.code + ": " + event.event);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(NetEvents.CheckGoogleConnection event) {
        // notify is true, so a change of connectivity is posted.
        checkConnectionToGoogle(true);
    }
}
