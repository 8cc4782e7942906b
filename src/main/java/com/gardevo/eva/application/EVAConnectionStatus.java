/*
 * Manages the login session, the server endpoint and the saved login credentials, and hands them
 * to the web-service layer through SessionProvider. Each piece of state lives in a field backed by
 * its own store: the plain session prefs hold the endpoint, the secure prefs hold the current and
 * last session as Gson JSON, and a database row holds the credentials. The restore methods reload
 * a field from its store only while that field is null. The constructor registers the instance on
 * the EventBus; its handlers react to login, logout, stolen-session, upgrade and auto-relogin
 * events and post further events that drive the UI, sockets and sync. restoreConnection decides
 * between asking for a login, starting an auto-relogin or going on with the stored session.
 */
package com.gardevo.eva.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.LoginMainActivity_;
import com.gardevo.eva.connectivity.fcm.EVAFCMRegisterHelper;
import com.gardevo.eva.connectivity.fcm.EVAFirebaseMessagingService;
import com.gardevo.eva.controllers.DownloadProgressController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbEVALARMUser;
import com.gardevo.eva.database.model.DbTimestamps;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.location.DbLocation;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.network.events.NetEvents;
import com.gardevo.eva.network.model.request.NetLoginCredentials;
import com.gardevo.eva.network.model.response.NetServerHosts;
import com.gardevo.eva.network.model.response.session.NetSession;
import com.gardevo.eva.network.webservices.ServerSettings;
import com.gardevo.eva.network.webservices.SessionProvider;
import com.gardevo.eva.network.webservices.WSAuthenticationProxy;
import com.gardevo.eva.network.webservices.WSITasAuthorization;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.ApplicationUtils;
import com.gardevo.eva.utils.DatabaseLockUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;

/**
 * The constructor passes this instance to the web-service factory as its SessionProvider, so the
 * services ask it for the active session, credentials, device info and relogin state.
 */
public class EVAConnectionStatus implements SessionProvider {

    public static final String TAG = EVAConnectionStatus.class.getSimpleName();

    public final String USER_CREDENTIALS = "user_credentials";
    /**
     * Shared Retrofit log adapter, passed to the factory when the static web services are set up.
     */
    public static final RestAdapter.Log logger = new AndroidLog("RETROFIT");
    public final Context context;
    public final Gson mGson;
    public final WebServicesFactory mWebServicesFactory;
    /**
     * Cached copy of "tas_endpoint" from the session prefs. Null means no server is chosen, and
     * restoreConnection then posts RequestLogin.
     */
    public String tasEndpoint;
    /**
     * In-memory session. It stays null until restoreSession reads it from the secure prefs or
     * saveSession assigns it.
     */
    public NetSession mSession;
    /**
     * Loaded from the first DbEVALARMUser row. clearOnLogout drops it only when the logout is not
     * a relogin.
     */
    public NetLoginCredentials mUserCredentials;
    /**
     * Created when web-service init completes, or lazily by doFCMRegistration. The logout handlers
     * check it for null before unregistering.
     */
    public EVAFCMRegisterHelper mFcmHelper;
    /**
     * True after a logout the user asked for (relogin false). While it is true, doAutoLogin does
     * nothing.
     */
    public boolean isLogoutRequested = false;
    public final SharedPreferences mSessionStorage;
    /**
     * May be null. Every access checks for that, and without it a session is kept only in memory.
     */
    public SharedPreferences securePrefs = null;
    /**
     * Cached by getUserId and reset by clearOnLogout.
     */
    public DbUser mUser;
    /**
     * Set by setSessionAsStolen and cleared only when saveSession stores a new session. While it
     * is set, restoreConnection, getActiveSession and doAutoLogin start no auto-relogin.
     */
    public boolean isSessionStolen = false;
    public final EventBus mEventBus;

    public EVAConnectionStatus(Context context) {
        this.context = context;
        this.mSessionStorage = EVApplication.mInstance.getSessionPrefs();
        this.securePrefs = EVApplication.mInstance.getSecurePrefs();
        this.mEventBus = EVApplication.mInstance.getEventBus();
        // Registration must come before any event is posted, so that the @Subscribe handlers below
        // receive it.
        this.mEventBus.register(this);
        this.mGson = EVApplication.mInstance.getGson();
        // Runs before the web services are set up, so a session left in the plain prefs is already
        // moved to the secure prefs when they first ask for it.
        restoreOldSession();
        this.mWebServicesFactory = WebServicesFactory.getInstance();
        // Only the static services, which use the server address from resources, are built here.
        // The services for the session server are built in restoreConnection, once the endpoint is
        // known.
        mWebServicesFactory.initStaticWebservices(context.getString(R.string.cfg_address_cas_server),
                mEventBus, this, logger, false, getOkHttpClient());
    }

    /**
     * Moves a session string from the plain session prefs into the secure prefs, under both
     * "session" and "last_session", then deletes the plain copy. The plain copy is deleted even
     * when securePrefs is null. Errors are only logged.
     */
    public final void restoreOldSession() {
        String tmp = null;
        tmp = mSessionStorage.getString("session", null);

        if (!TextUtils.isEmpty(tmp)) {
            try {
                if (securePrefs != null) {
                    securePrefs.edit().putString("session", tmp).apply();
                    securePrefs.edit().putString("last_session", tmp).apply();
                }
                mSessionStorage.edit().remove("session").apply();
            } catch (Throwable t) {
                LogWrapper.w(TAG, "restoreOldSession", t);
            }
        }
    }

    /**
     * Each completed web-service init replaces the FCM helper with a new one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetEvents.WebserviceInitCompleted e) {
        this.mFcmHelper = new EVAFCMRegisterHelper();
    }

    /**
     * Example: an endpoint is stored, no session is stored, a credentials row exists and the
     * session is not stolen. RequestAutoReLogin is posted, and its handler runs doAutoLogin in the
     * background. With no credentials, RequestLogin sends the user to the login screen instead.
     */
    public synchronized void restoreConnection() {
        restoreTasEndpoint();
        if (tasEndpoint != null) {
            // The session-server services are built before the session is restored, so a later
            // auto-login goes to this endpoint.
            this.mWebServicesFactory.initDynamicWebservices(tasEndpoint, false, getOkHttpClient());
            restoreSession();
            restoreCredentials();
            if (mSession == null) {
                if (mUserCredentials == null) {
                    mEventBus.post(new NetEvents.RequestLogin());
                } else {
                    if (!isSessionStolen) {
                        mEventBus.post(new Event.RequestAutoReLogin());
                    }
                }
            } else {
                notifyChanges();
            }
        } else {
            mEventBus.post(new NetEvents.RequestLogin());
        }
    }

    public OkHttpClient getOkHttpClient() {
        // Each call builds a new client with 90-second connect, write and read timeouts.
        return new OkHttpClient.Builder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Reads only while the field is null. A missing or empty stored value leaves it null.
     */
    public final void restoreTasEndpoint() {
        if (tasEndpoint == null) {
            String endpoint = mSessionStorage.getString("tas_endpoint", null);
            if (endpoint != null && !TextUtils.isEmpty(endpoint)) {
                tasEndpoint = endpoint;
            }
        }
    }

    /**
     * Parses the secure "session" JSON only while mSession is null. Bad JSON leads to
     * removeSession, which deletes the key before calling notifyChanges. The nested restoreSession
     * therefore finds nothing and does not loop.
     */
    public final void restoreSession() {
        if (mSession == null) {
            if (securePrefs != null) {
                String tmp = securePrefs.getString("session", null);
                if (!TextUtils.isEmpty(tmp)) {
                    try {
                        mSession = mGson.fromJson(tmp, NetSession.class);
                    } catch (Throwable t) {
                        removeSession();
                    }
                }
            }
        }
    }

    public boolean isSessionStolen() {
        return isSessionStolen;
    }

    /**
     * Clears the session in memory and in the secure prefs, then lets notifyChanges stop the
     * socket service and the heartbeat alarms. "last_session" is kept.
     */
    public synchronized void removeSession() {
        mSession = null;
        if (securePrefs != null) {
            securePrefs.edit().remove("session").apply();
        }
        notifyChanges();
    }

    /**
     * Loads the credentials from the database under DatabaseLockUtils.executeWithTimeout. It runs
     * only while the field is null, and errors are logged, leaving the field null.
     */
    public final void restoreCredentials() {
        if (mUserCredentials == null) {
            DatabaseLockUtils.executeWithTimeout(() -> {
                try {
                    DbEVALARMUser tmpAppUser = (DbEVALARMUser) EVApplication.mInstance.getDatabaseHelper().getDao(DbEVALARMUser.class).queryBuilder().queryForFirst();
                    if (tmpAppUser != null) {
                        String credentialString = tmpAppUser.credentials;
                        if (credentialString != null) {
                            mUserCredentials = mGson.fromJson(credentialString, NetLoginCredentials.class);
                        }
                    }
                } catch (Throwable t) {
                    LogWrapper.e(TAG, "restoreCredentials", t);
                }
            }, "restoreCredentials");
        }
    }

    public synchronized void removeCredentials() {
        this.mUserCredentials = null;
    }

    /**
     * Fixed API version string that the web-service layer reads from the provider.
     */
    @Override
    public String getApiVersion() {
        return "2.1.8";
    }

    /**
     * Example with manufacturer "acme": model "acme x1" starts with it and gives "Acme x1_<uuid>",
     * while model "X1" gives "Acme X1_<uuid>". The startsWith check is case-sensitive.
     */
    @Override
    public String getDeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.startsWith(manufacturer) ? capitalize(model) + '_' + EVApplication.mInstance.getMyUUID() : capitalize(manufacturer) + " " + model + '_' + EVApplication.mInstance.getMyUUID();
    }

    /**
     * Upper-cases only the first character. Null or empty input gives "".
     */
    public final String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @Override
    public void saveTasEndpoint(ServerSettings tasHosts, boolean saveCredential) {
        EVApplication.mInstance.saveTasEndpoint(tasHosts, saveCredential);
    }

    /**
     * Returns mSession unless it is null or its id is in the deleted-session list. In those cases
     * it returns null and, if the user is logged in, posts RequestAutoReLogin. When the session is
     * marked stolen, the check is skipped and mSession is returned as it is, possibly null.
     */
    @Override
    public NetSession getActiveSession() {
        restoreSession();
        // auto-relogin
        if ((mSession == null || EVApplication.mInstance.getDeletedSessionList().contains(mSession.id)) && !isSessionStolen) {
            if (EVApplication.mInstance.isUserLoggedIn()) {
                LogWrapper.e(TAG, "AUTO LOGIN");
                mEventBus.post(new Event.RequestAutoReLogin());
            }
        } else {
            return mSession;
        }
        return null;
    }

    /**
     * Unlike getActiveSession, this does not check the deleted list and never starts an
     * auto-relogin.
     */
    public NetSession getSession() {
        restoreSession();
        return mSession;
    }

    @Override
    public synchronized NetLoginCredentials getCredentials() {
        restoreCredentials();

        return this.mUserCredentials;
    }

    /**
     * Sets the endpoint and persists it, so restoreTasEndpoint can bring it back after a restart.
     */
    public synchronized void saveEndpoint(String tasEndpoint) {
        this.tasEndpoint = tasEndpoint;
        mSessionStorage.edit().putString("tas_endpoint", this.tasEndpoint).apply();
    }

    /**
     * Keeps exactly one credentials row: it deletes all rows, then writes the new JSON together
     * with the saveData flag, which getLoginCredentials later copies into savePW. Null input is
     * ignored. The field is set at once, even if the database write fails.
     */
    public final synchronized void saveCredentials(final NetLoginCredentials loginCredentials, final boolean saveData) {
        if (loginCredentials != null) {
            this.mUserCredentials = loginCredentials;
            EVADatabaseHelper databaseHelper = EVApplication.mInstance.getDatabaseHelper();

            DatabaseLockUtils.executeWithTimeout(() -> {
                try {
                    databaseHelper.getDao(DbEVALARMUser.class).deleteBuilder().delete();
                } catch (Throwable t) {
                    LogWrapper.e(TAG, "delete Data", t);
                }

                try {
                    databaseHelper.getDao(DbEVALARMUser.class).createOrUpdate(
                            new DbEVALARMUser(
                                    mGson.toJson(loginCredentials),
                                    saveData
                            ));

                } catch (Throwable t) {
                    LogWrapper.e(TAG, "create APPUser", t);
                }
            }, "saveCredentials");
        }
    }

    /**
     * Puts the id of the previous session on the deleted list, then clears it. removeSession's
     * notifyChanges runs while mSession is null, so sockets and alarms stop before the new session
     * is set.
     */
    @Override
    public synchronized boolean saveSession(NetSession session) {
        restoreSession();

        if (this.mSession != null) {
            EVApplication.mInstance.addDeletedSession(mSession.id);
        }
        removeSession();

        this.mSession = session;

        // "last_session" survives removeSession, so it still holds the previous login to compare
        // against here.
        String tmp = getLastSession();

        try {
            if (!TextUtils.isEmpty(tmp)) {
                NetSession tmpSession = mGson.fromJson(tmp, NetSession.class);
                if (tmpSession != null) {
                    EVApplication.mInstance.addDeletedSession(tmpSession.id);

                    // Example: the last role is "AI" and the new role is "UI". The relogin flag is
                    // set, "last_session" is removed, a loading popup is shown and a logout with
                    // relogin and role change is posted. The method returns true without
                    // persisting the new session.
                    if (!tmpSession.userSettings.role.equals(session.userSettings.role)) {
                        setRelogin(true);
                        if (securePrefs != null) {
                            securePrefs.edit().remove("last_session").apply();
                        }
                        ApplicationUtils.showLoadingPopup(context, true);
                        mEventBus.post(new Event.RequestLogout(true, true));
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "compare old user role", t);
        }

        // Normal path: the session is stored as both "session" and "last_session", the stolen flag
        // is cleared, notifyChanges enables the network receiver, and the method returns false.
        String sessionString = mGson.toJson(this.mSession);
        if (securePrefs != null) {
            securePrefs.edit().putString("session", sessionString).apply();
        }
        saveNewSession(sessionString);
        isSessionStolen = false;
        notifyChanges();
        return false;
    }

    /**
     * "last_session" is cleared only by deleteLastSession, during clearOnLogout, or in the
     * role-change path of saveSession.
     */
    public final String getLastSession() {
        if (securePrefs != null) {
            return securePrefs.getString("last_session", null);
        }

        return null;
    }

    public final void saveNewSession(String tmp) {
        if (securePrefs != null) {
            securePrefs.edit().putString("last_session", tmp).apply();
        }
    }

    public final void deleteLastSession() {
        if (securePrefs != null) {
            securePrefs.edit().remove("last_session").apply();
        }
    }

    /**
     * Looks up the DbUser whose id matches the session's user id. It returns "" when there is no
     * session, no matching row, or the query fails. Once cached, the user stays until
     * clearOnLogout, even if the session changes.
     */
    public String getUserId() {
        restoreSession();
        if (mUser == null && mSession != null && mSession.userSettings != null) {
            mUser = DatabaseLockUtils.executeWithTimeout(() -> {
                try {
                    return (DbUser) EVApplication.mInstance.getDatabaseHelper().getDao(
                            DbUser.class).queryBuilder().where().
                            eq("id", mSession.userSettings.id).queryForFirst();
                } catch (Throwable t) {
                    LogWrapper.e(TAG, "getUserId database query", t);
                    return null;
                }
            }, "getUserId", null);
        }

        return mUser != null ? mUser.id : "";
    }

    @Override
    public boolean isLogoutRequested() {
        return isLogoutRequested;
    }

    /**
     * The catch covers only creating and starting the thread. Anything showPushOnLogout throws
     * happens on the new thread.
     */
    @Override
    public void checkLimitedPermission() {
        try {
            Thread t = new Thread(() -> {
                EVApplication.mInstance.showPushOnLogout();
            });
            t.start();
        } catch (Throwable t) {
            LogWrapper.e(TAG, "hasLimitedPermission", t);
        }

    }

    /**
     * The relogin flag lives on the application object, where doAutoLogin, saveSession and
     * LoginCompleted read and write it.
     */
    @Override
    public boolean isRelogin() {
        return EVApplication.mInstance.doingRelogin;
    }

    @Override
    public void setRelogin(boolean isRelogin) {
        EVApplication.mInstance.doingRelogin = isRelogin;
    }

    /**
     * Adds the ids of the last and the current session to the deleted list, skipping duplicates,
     * then drops only the in-memory session. The next restoreSession reloads the same JSON, and
     * getActiveSession then sees its id as deleted and starts an auto-relogin. A missing
     * "last_session" parses to null.
     */
    @Override
    public void manageOldSession() {
        NetSession tmpSession = null;

        try {
            String tmp = getLastSession();
            tmpSession = mGson.fromJson(tmp, NetSession.class);
            if (tmpSession != null) {

                if (!EVApplication.mInstance.getDeletedSessionList().contains(tmpSession.id)) {
                    EVApplication.mInstance.getDeletedSessionList().add(tmpSession.id);
                }

            }

            if (mSession != null) {
                if (!EVApplication.mInstance.getDeletedSessionList().contains(mSession.id)) {
                    EVApplication.mInstance.getDeletedSessionList().add(mSession.id);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        this.mSession = null;
    }

    @Override
    public boolean isUserLoggedIn() {
        return EVApplication.mInstance.isUserLoggedIn();
    }

    @Override
    public void setSessionAsStolen() {
        isSessionStolen = true;
    }

    /**
     * A relogin logout skips the server logout call. A failed server logout posts LogoutFail and
     * resets the flag, leaving the local state as it was. Without a session, the local cleanup
     * always runs.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(final Event.RequestLogout requestLogout) {
        this.isLogoutRequested = !requestLogout.relogin;
        LogWrapper.e("isLogoutRequested", "" + isLogoutRequested);
        // Map downloads are aborted first, whether or not the logout succeeds.
        mEventBus.post(new Event.AbortMapsDownload(DownloadProgressController.DownloadStatus.ABORT));

        if (mSession != null) {
            try {
                if (isLogoutRequested) {
                    WSITasAuthorization service = mWebServicesFactory.getWsTasSession();
                    service.logout(mSession.id);
                    EVApplication.mInstance.addDeletedSession(mSession.id);
                }
                if (mFcmHelper != null && !EVApplication.mInstance.isDemo()) {
                    mFcmHelper.unregister(false);
                }

                clearOnLogout(requestLogout.relogin, requestLogout.roleChanged, requestLogout.cleanDB, true, requestLogout.passwordInvalid);

            } catch (Throwable e) {
                LogWrapper.e(TAG, "logoutRequest", e);
                mEventBus.post(new Event.LogoutFail());
                isLogoutRequested = false;
            }
        } else {
            if (mFcmHelper != null && !EVApplication.mInstance.isDemo()) {
                mFcmHelper.unregister(false);
            }
            clearOnLogout(requestLogout.relogin, requestLogout.roleChanged, requestLogout.cleanDB, true, requestLogout.passwordInvalid);
        }


    }

    /**
     * Reports the event with the location and user id when a session exists, disconnects the
     * socket and marks the timestamps row for a first init. It then clears everything, including
     * the credentials, because the relogin flag is false.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(NetEvents.StolenSession e) {
        LogWrapper.i(TAG, "StolenSession: " + e.getError());

        try {
            restoreSession();
            if (mSession != null) {
                mEventBus.post(new NetEvents.CreateCustomEvent("SESSION STOLEN", "409", EVApplication.mInstance.getLocationId() + " - " + mSession.userSettings.id));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        mEventBus.post(new Event.DisconnectWSS());

        try {
            EVABaseDaoImpl<DbTimestamps, String> tsDao = (EVABaseDaoImpl<DbTimestamps, String>) EVApplication.mInstance.getDatabaseHelper().getDao(DbTimestamps.class);
            // Selects the timestamps row by the fixed id that RequestLogin also marks.
            DbTimestamps tmpTs = tsDao.queryBuilder().where().eq("id", "1337").queryForFirst();
            if (tmpTs != null) {
                tmpTs.isFirstInit = true;
                tsDao.update(tmpTs);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        clearOnLogout(false, false, false, true, false);
    }

    /**
     * Clears everything, including the credentials, and posts LogoutCompleted with all flags
     * false.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(NetEvents.AppUpgradeRequired e) {
        LogWrapper.i(TAG, "AppUpgradeRequired: " + e.getError());
        clearOnLogout(false, false, false, true, false);
    }

    /**
     * The credentials survive only for a relogin, so a later login can reuse them. removeSession
     * stops sockets and alarms through notifyChanges. The location's data-policy agreement is
     * reset and saved, so it has to be given again. LogoutCompleted is posted only when sendEvent
     * is true.
     */
    public final void clearOnLogout(boolean isRelogin, boolean isRoleChanged, boolean isClearDb, boolean sendEvent, boolean wrongPW) {
        mEventBus.post(new Event.DisconnectWSS());

        EVApplication.mInstance.stopSocketService();

        removeTasEndpoint();

        if (!isRelogin) {
            removeCredentials();
        }

        removeSession();
        deleteLastSession();
        mUser = null;

        DbLocation location = EVApplication.mInstance.getLocation();

        if (location != null) {
            location.userAgreeDataPolicy = false;
            try {
                EVApplication.mInstance.getDatabaseHelper().getDao(DbLocation.class).createOrUpdate(location);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (sendEvent) {
            mEventBus.post(new Event.LogoutCompleted(isRelogin, isRoleChanged, isClearDb, wrongPW));
        }
    }

    /**
     * After this, restoreConnection finds no endpoint and posts RequestLogin.
     */
    public void removeTasEndpoint() {
        tasEndpoint = null;
        mSessionStorage.edit().remove("tas_endpoint").apply();
    }

    /**
     * Unschedules sync and disables it (value 0) before a full silent clear. No LogoutCompleted is
     * posted.
     */
    public void cleanServerSetup() {
        SyncAdapter.unScheduleSync(EVApplication.mInstance);
        SyncAdapter.enabledDisableSyncService(0, context);

        clearOnLogout(false, false, false, false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetEvents.ChangeTasServer event) {
        // Builds a one-server list with weight 1.0 for the new host and saves it without saving
        // credentials.
        ServerSettings settings = new ServerSettings();
        settings.addServer(event.newTas, 1.0);
        EVApplication.mInstance.saveTasEndpoint(settings, false);
    }

    /**
     * Stops sync, heartbeat alarms and the socket, then marks the timestamps row for a first init
     * before opening the login screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final NetEvents.RequestLogin event) {
        SyncAdapter.unScheduleSync(EVApplication.mInstance);

        EVApplication.mInstance.closeAllOpenPushHeartbeatAlarms();
        EVApplication.mInstance.stopSocketService();

        DatabaseLockUtils.executeWithTimeout(() -> {
            try {
                EVABaseDaoImpl<DbTimestamps, String> tsDao = (EVABaseDaoImpl<DbTimestamps, String>) EVApplication.mInstance.getDatabaseHelper().getDao(DbTimestamps.class);
                DbTimestamps tmpTs = tsDao.queryBuilder().where().eq("id", "1337").queryForFirst();
                if (tmpTs != null) {
                    tmpTs.isFirstInit = true;
                    tsDao.update(tmpTs);
                }
            } catch (Throwable t) {
                LogWrapper.e(TAG, "RequestLogin database operation", t);
            }
        }, "RequestLogin.updateTimestamps");

        Intent intent = new Intent(context, LoginMainActivity_.class);
        // NEW_TASK lets startActivity work from a context that is not an activity. CLEAR_TOP
        // removes screens above an existing login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Sticky posts stay on the bus, so the login screen receives them even if it registers
        // after they are posted.
        if (event.roleChanged) {
            mEventBus.postSticky(new NetEvents.RoleChanged());
        }
        if (event.relogin) {
            mEventBus.postSticky(new Event.DoRelogin());
        }
        if (event.passwordInvalid) {
            mEventBus.postSticky(new NetEvents.PasswordInvalid());
        }

        // With pushOnLogout, clearOnLogout gets true for both relogin and sendEvent. The
        // credentials are kept and LogoutCompleted is posted before the login screen starts.
        if (event.pushOnLogout) {
            EVApplication.mInstance.showPushOnLogout();
            clearOnLogout(event.pushOnLogout, event.roleChanged, false, event.pushOnLogout, event.passwordInvalid);
        }

        context.startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.LoginCompleted event) {
        LogWrapper.d("EVA_EVENT", "onEvent.LoginCompleted: " + event.mSession);

        // The deleted list is cleared before saveSession, so afterwards it holds only the ids this
        // login replaced.
        EVApplication.mInstance.setUserLogin();
        EVApplication.mInstance.clearDeletedSessionList();

        saveSession(event.mSession);

        saveCredentials(event.credentials, event.saveData);

        restoreLoginRelatedConnections();

        if (EVApplication.mInstance.isFirstLaunch()) {
            SyncAdapter.forceSync(EVApplication.mInstance, "FIRST_LAUNCH", TAG);
        }

        EVAFirebaseMessagingService.dismissAllNotifications(context);

        // Scheduling background sync runs on its own thread, and its errors are logged there.
        Thread t = new Thread(() -> {
            try {
                SyncAdapter.scheduleSyncLevel(EVApplication.mInstance, SyncAdapter.SyncLevel.BACKGROUND);
            } catch (Throwable th) {
                LogWrapper.e(TAG, "scheduleSyncLevel (threaded)", th);
            }
        });
        t.start();


        setRelogin(false);


        EVAFirebaseMessagingService.dismissNotification(context, 1338);
        EVApplication.mInstance.setAsDemoLogin(false);

    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(NetEvents.RequestAutoReLogin event) {
        doAutoLogin();
    }


    /**
     * Each call makes its own single-thread executor, and shutdown lets that thread end after the
     * one task. The guard skips the work while a relogin is running, a logout was asked for, or
     * the session is stolen. Setting the relogin flag keeps later calls out until it is cleared.
     */
    public final void doAutoLogin() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (!EVApplication.mInstance.doingRelogin && !isLogoutRequested && !isSessionStolen) {
                setRelogin(true);

                restoreCredentials();

                try {
                    // Asks the CAS service for the session-server hosts of the saved namespace.
                    // They are saved only if the reply reports success and lists at least one
                    // host.
                    NetServerHosts response = WebServicesFactory.getInstance().getWsCas().getServerUrl(mUserCredentials.namespace);
                    ServerSettings serverSettings = new ServerSettings();
                    if (response != null) {
                        serverSettings = response.toServerSettings(true);
                    }
                    if (serverSettings.success && !serverSettings.serverList.isEmpty()) {
                        EVApplication.mInstance.saveTasEndpoint(serverSettings, false);
                    }
                    final WSITasAuthorization wsTasSession = mWebServicesFactory.getWsTasSession();
                    try {
                        // On success the new session is saved, FCM registration is requested,
                        // AutoLoginCompleted is posted and a sync is forced.
                        saveSession(wsTasSession.doLogin(mUserCredentials));
                        restoreLoginRelatedConnections();

                        mEventBus.post(new Event.AutoLoginCompleted());

                        // Trigger an immediate sync so pending alarms are processed right after auto-login
                        LogWrapper.i(TAG, "doAutoLogin: Auto-login successful, triggering sync to process pending alarms");
                        SyncAdapter.forceSync(context, "auto-login completed", TAG);
                    } catch (RetrofitError retrofitError) {
                        LogWrapper.w(TAG, "on RequestAutoReLogin", retrofitError);
                        try {
                            // Example: a 401 whose body contains {"password":"invalid"} posts a
                            // relogin logout with passwordInvalid left false, clears the relogin
                            // flag and returns, skipping the wait and the final sync.
                            if (retrofitError.getResponse().getStatus() == 401 && WSAuthenticationProxy.readResponseBody(retrofitError.getResponse()).contains("{\"password\":\"invalid\"}")) {
                                mEventBus.post(new Event.RequestLogout(true, false, false, false));
                                setRelogin(false);
                                return;
                            }
                        } catch (Throwable thr) {
                            LogWrapper.w(TAG, "RequestLogout", thr);
                        }

                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Every other outcome, success or failure, waits 5 seconds, then clears the
                // relogin flag and forces one more sync.
                try {
                    Thread.sleep(5000);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                try {
                    setRelogin(false);
                    SyncAdapter.forceSync(context, "force", TAG);

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        executor.shutdown();
    }

    /**
     * The Event and NetEvents forms of RequestAutoReLogin both lead to the same doAutoLogin.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Event.RequestAutoReLogin event) {
        doAutoLogin();
    }

    /**
     * Only posts the request, so the FCM registration runs in the background handler below.
     */
    public void restoreLoginRelatedConnections() {
        mEventBus.post(new Event.RequestRegisterFCMGoogle());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Event.RequestRegisterFCMGoogle event) {
        doFCMRegistration();
    }

    /**
     * Creates the helper if none exists. It registers only outside demo mode and only while a
     * session exists.
     */
    public void doFCMRegistration() {
        if (mFcmHelper == null) {
            mFcmHelper = new EVAFCMRegisterHelper();
        }
        if (!EVApplication.mInstance.isDemo() && getSession() != null) {
            mFcmHelper.doRegister();
        }
    }

    /**
     * Restores the session first, so the stored session decides the outcome. With none, alarms and
     * the socket service stop; otherwise the network-state receiver is enabled.
     */
    public final void notifyChanges() {
        restoreSession();
        if (mSession == null) {
            EVApplication.mInstance.closeAllOpenPushHeartbeatAlarms();
            EVApplication.mInstance.stopSocketService();
        } else {
            EVApplication.mInstance.enableNetworkStateReceiver();
        }
    }

    public String getTasEndpoint() {
        if (tasEndpoint == null) {
            restoreTasEndpoint();
        }
        return tasEndpoint;
    }

    /**
     * Reads the credentials row directly, without DatabaseLockUtils and without touching
     * mUserCredentials, and copies saveData into savePW. It returns null when there is no row, the
     * string is empty, or parsing fails.
     */
    public NetLoginCredentials getLoginCredentials() {
        NetLoginCredentials credentials = null;
        try {
            DbEVALARMUser tmpAppUser = (DbEVALARMUser) EVApplication.mInstance.getDatabaseHelper().getDao(DbEVALARMUser.class).queryBuilder().queryForFirst();

            if (tmpAppUser != null) {
                String credentialString = tmpAppUser.credentials;
                if (!TextUtils.isEmpty(credentialString)) {
                    try {
                        credentials = mGson.fromJson(credentialString, NetLoginCredentials.class);

                        credentials.savePW = tmpAppUser.saveData;
                        return credentials;

                    } catch (Exception ex) {
                        LogWrapper.w(TAG, "restoring credentials from SharedPrefs", ex);
                    }
                }
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "getLoginCredentials", t);
        }

        return credentials;
    }

    public void setLogoutRequested(boolean isLogoutRequested) {
        this.isLogoutRequested = isLogoutRequested;
    }

    /**
     * Maps the session role code to a localized label, with "UI" shown as the employee label. Any
     * other code returns null.
     */
    public String getRoleName() {
        restoreSession();
        String role = mSession.userSettings.role;
        switch (role) {

            case "UI":
                return context.getString(R.string.employee);
            case "AI":
                return context.getString(R.string.role_ai);
            case "CI":
                return context.getString(R.string.role_ci);
            case "CSI":
                return context.getString(R.string.role_csi);
            case "GUEST":
                return context.getString(R.string.role_guest);
        }
        return null;
    }
}
