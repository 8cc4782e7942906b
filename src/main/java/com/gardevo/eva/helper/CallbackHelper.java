/*
 * Routes Retrofit login responses to a wizard fragment seen through ICallbackHelper, and drives
 * the retries. CasNamespaceCallback turns a host lookup into a browser request for the
 * change-password page. CasLoginCallback stores a looked-up endpoint, waits, and then starts a
 * session login whose result goes to LoginCallbackImplementation. That callback stores session
 * settings, turns sync on and posts LoginCompleted. AbsLoginCallback shares one failure path that
 * either retries through tryLoginAgain or shows errors on the inputs or in dialogs. State shared
 * across the worker threads is tryingLogin and lastResult, and every call on mWizard is preceded
 * by a null check.
 */
package com.gardevo.eva.helper;

import com.gardevo.eva.events.Event;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.ServerErrorMessage;
import com.gardevo.eva.database.model.DbHeartbeat;
import com.gardevo.eva.events.Event.LoginCompleted;
import com.gardevo.eva.interfaces.ICallbackHelper;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.request.NetLoginCredentials;
import com.gardevo.eva.network.model.response.NetServerHosts;
import com.gardevo.eva.network.model.response.session.NetSession;
import com.gardevo.eva.network.webservices.ServerSettings;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.LogWrapper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CallbackHelper {

    public final String TAG = CallbackHelper.class
            .getSimpleName();

    public final ICallbackHelper mWizard;
    /**
     * True while a threaded login attempt is pending; tryLoginAgain and CasLoginCallback start no
     * new attempt while it is set. The worker thread clears it once the doLoginAsync call returns
     * or throws, not when the response arrives.
     */
    public boolean tryingLogin = false;

    /**
     * Last successful host lookup from CasLoginCallback. On a connection failure or a 502,
     * failure() re-saves it with true and retries. It stays null until such a lookup succeeds, and
     * then the error is shown instead.
     */
    public ServerSettings lastResult;
    public Context mContext;

    /**
     * Path segment appended to the looked-up host to build the change-password URL.
     */
    public final String CHANGE_PASSWORD = "change_password";
    /**
     * Passed to SyncAdapter.enabledDisableSyncService after a successful login.
     */
    public final int ON = 1;

    public CallbackHelper(Fragment wizard, Context context) {
        // A fragment that does not implement ICallbackHelper throws ClassCastException here. A
        // null fragment passes the cast and leaves mWizard null.
        this.mWizard = (ICallbackHelper) wizard;
        this.mContext = context;
    }

    /**
     * Shared failure handling for all login callbacks. The private constructor limits subclasses
     * to the nested classes here. credentials is assigned by LoginCallbackImplementation and
     * CasLoginCallback.
     */
    public abstract class AbsLoginCallback<T> implements Callback<T> {

        /**
         * Replayed by tryLoginAgain on a retry. CasNamespaceCallback never assigns it, so it stays
         * null there.
         */
        public NetLoginCredentials credentials;

        private AbsLoginCallback() {
        }

        @Override
        public void failure(RetrofitError arg0) {

            LogWrapper.w(TAG, "failure()", arg0);

            ServerErrorMessage serverErrorMessage = new ServerErrorMessage(arg0);

            // On 410 a loading message is shown and the same credentials are retried after
            // tryLoginAgain's delay; this path does not close the dialog.
            if(serverErrorMessage.getStatus() == 410){
                if (mWizard != null) {
                    mWizard.showCustomDialog(mContext.getString(R.string.location_data_loading));
                }
                tryLoginAgain(credentials);
            } else if (serverErrorMessage.getException().getMessage().contains("Failed to connect to") ||
                    serverErrorMessage.getStatus() == 502) {

                // Connection failure or 502 after a successful lookup: the endpoint is saved again
                // with true and login is retried. Without a lookup, the error is displayed like
                // any other.
                if (lastResult != null) {
                    EVApplication.mInstance.saveTasEndpoint(lastResult, true);
                    tryLoginAgain(credentials);
                } else {
                    if (mWizard != null) {
                        mWizard.closeDialog();
                    }
                    String errorMessage = serverErrorMessage.getHumanFriendlyErrorMessage(EVApplication.mInstance);

                    if (mWizard != null && mWizard.isClassAdded()) {

                        TextView wrongInput = null;

                        // Each recognized error key picks an input field and unknown keys are
                        // ignored. If several keys match, the last one in the map's iteration
                        // order wins.
                        for (String key : serverErrorMessage.getErrorsMap().keySet()) {

                            switch (key) {
                                case "user":
                                case "email":
                                    wrongInput = mWizard.getEmailInput();
                                    break;
                                case "password":
                                    wrongInput = mWizard.getPasswordInput();
                                    break;
                                case "namespace":
                                    wrongInput = mWizard.getNamespaceInput();
                                    break;
                            }

                        }
                        // A mapped field shows the message inline. Otherwise the text is compared
                        // with the app-update string to choose the update dialog over a plain
                        // error dialog.
                        if (wrongInput != null) {
                            wrongInput.setError(errorMessage);
                        } else {
                            if (!TextUtils.isEmpty(errorMessage) && errorMessage.equals(mContext.getString(R.string.error_tas_app_update))) {
                                mWizard.showAppUpdateDialog();
                            } else {
                                mWizard.showErrorDialog(errorMessage);
                            }
                        }
                    } else {
                        // When the fragment reports it is not added, field mapping is skipped and
                        // only the error dialog is requested.
                        if (mWizard != null) {
                            mWizard.showErrorDialog(errorMessage);
                        }
                    }
                    LogWrapper.w(TAG, errorMessage, arg0);
                }

            } else {
                // Every other status closes the dialog and follows the same display steps as a
                // connection failure with no saved lookup.
                if (mWizard != null) {
                    mWizard.closeDialog();
                }
                String errorMessage = serverErrorMessage.getHumanFriendlyErrorMessage(EVApplication.mInstance);

                if (mWizard != null && mWizard.isClassAdded()) {

                    TextView wrongInput = null;

                    for (String key : serverErrorMessage.getErrorsMap().keySet()) {

                        switch (key) {
                            case "user":
                            case "email":
                                wrongInput = mWizard.getEmailInput();
                                break;
                            case "password":
                                wrongInput = mWizard.getPasswordInput();
                                break;
                            case "namespace":
                                wrongInput = mWizard.getNamespaceInput();
                                break;
                        }

                    }
                    if (wrongInput != null) {
                        wrongInput.setError(errorMessage);
                    } else {
                        if (!TextUtils.isEmpty(errorMessage) && errorMessage.equals(mContext.getString(R.string.error_tas_app_update))) {
                            mWizard.showAppUpdateDialog();
                        } else {
                            mWizard.showErrorDialog(errorMessage);
                        }
                    }
                } else {
                    if (mWizard != null) {
                        mWizard.showErrorDialog(errorMessage);
                    }
                }
                LogWrapper.w(TAG, errorMessage, arg0);
            }
        }
    }

    public Callback getCasNamespaceCallback(String namespace, String email) {
        return new CasNamespaceCallback(namespace, email);
    }

    public final class CasNamespaceCallback extends AbsLoginCallback<NetServerHosts> {

        public String namespace;
        public String email;

        public CasNamespaceCallback(String namespace, String email) {
            this.namespace = namespace;
            this.email = email;
        }

        @Override
        public void success(NetServerHosts servers, Response response) {

            // A null body leaves a fresh ServerSettings, and that object's fields decide the check
            // below.
            ServerSettings serverHostsFromSofiCas = new ServerSettings();

            if (servers != null) {
                // Passes false here, where CasLoginCallback passes true.
                serverHostsFromSofiCas = servers.toServerSettings(false);
            }

            if (serverHostsFromSofiCas.success
                    && !serverHostsFromSofiCas.serverList.isEmpty()) {

                SharedPreferences sharedPref;

                if(mWizard != null){
                    sharedPref = mWizard.getSharedPref();
                } else {
                    // Fallback used when there is no wizard; mode 0 is Context.MODE_PRIVATE.
                    sharedPref = EVApplication.mInstance.getSharedPreferences("login.settings", 0);
                }

                // Each line opens its own editor and applies one key asynchronously.
                sharedPref.edit().putString("temp_namespace", namespace).apply();
                sharedPref.edit().putString("temp_email", email).apply();
                sharedPref.edit().putString("login_type", "user").apply();

                // Ensures a trailing slash so the path joins cleanly. For example, a host ending
                // in "/api" becomes "/api/", giving ".../api/change_password?namespace=...".
                if(!serverHostsFromSofiCas.getServer().host.endsWith("/")){
                    serverHostsFromSofiCas.getServer().host = serverHostsFromSofiCas.getServer().host + "/";
                }

                // Uri.encode escapes the query values so spaces or '&' cannot split them; for
                // example "a b" becomes "a%20b".
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(serverHostsFromSofiCas.getServer().host + CHANGE_PASSWORD + "?namespace="
                                    + Uri.encode(namespace) + "&email=" + Uri.encode(email)));
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // Thrown when no installed app handles ACTION_VIEW for this URL.
                    if(mWizard != null){
                        mWizard.showErrorDialog(mContext.getString(R.string.no_internet_browser));
                    }

                }
            } else {
                if(mWizard != null){
                    mWizard.showErrorDialog(mContext.getString(R.string.error_cas_wrong_location_settings));
                }

            }

            // Runs for every outcome, after the browser launch or the error dialog.
            if(mWizard != null){
                mWizard.closeDialog();
            }


        }
    }

    public Callback getCasLoginCallback(NetLoginCredentials credentials) {
        return new CasLoginCallback(credentials);
    }

    public final class CasLoginCallback extends AbsLoginCallback<NetServerHosts> {

        public final NetLoginCredentials mCredentials;

        public CasLoginCallback(NetLoginCredentials credentials) {
            this.mCredentials = credentials;
            this.credentials = credentials;
        }

        @Override
        public void success(final NetServerHosts serverHosts, Response response) {

            // Runs on a new thread because it sleeps for 3000 ms, so the mWizard calls below are
            // made from that background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    ServerSettings serverHostsFromSofiCas = new ServerSettings();

                    if (serverHosts != null) {
                        serverHostsFromSofiCas = serverHosts.toServerSettings(true);
                    }

                    if (serverHostsFromSofiCas.success
                            && !serverHostsFromSofiCas.serverList.isEmpty()) {

                        if(mWizard != null){
                            mWizard.hideKeyboard();
                        }

                        // Recorded before the endpoint is saved with false, so a later connection
                        // failure can re-save it with true and retry.
                        lastResult = serverHostsFromSofiCas;

                        EVApplication.mInstance.saveTasEndpoint(serverHostsFromSofiCas, false);

                        //wait before the login attempt
                        try {
                            // An interrupted sleep is printed and the login still goes ahead.
                            Thread.sleep(3000);
                        } catch (Throwable tr) {
                            tr.printStackTrace();
                        }

                        //try login
                        if (!tryingLogin) {

                            tryingLogin = true;

                            new Thread(new Runnable() {

                                public void run() {

                                    try {

                                        // Binds the new callback to this same CallbackHelper, so
                                        // it shares mWizard, mContext, lastResult and tryingLogin.
                                        WebServicesFactory.getInstance().getWsTasSession().doLoginAsync(mCredentials,
                                                getCallbackHelper().new LoginCallbackImplementation(mCredentials));
                                    } catch (Throwable ex) {
                                        LogWrapper.e(TAG, "doRegistration", ex);
                                    }

                                    // Cleared as soon as the call returns, so another attempt may
                                    // start before this one's response arrives.
                                    tryingLogin = false;

                                }
                            }).start();
                        }
                    } else {
                        if (mWizard != null) {
                            mWizard.showErrorDialog(mContext.getString(R.string.error_cas_wrong_location_settings));
                        }
                    }

                    // On success this runs after the 3000 ms wait, while the login thread may
                    // still be running.
                    if(mWizard != null) {
                        mWizard.closeDialog();
                    }
                }
            }).start();
        }

        /**
         * Gives the inner Runnable the enclosing CallbackHelper instance.
         */
        final CallbackHelper getCallbackHelper() {
            return CallbackHelper.this;
        }
    }

    public final class LoginCallbackImplementation extends AbsLoginCallback<NetSession> {

        /**
         * Private, so only code inside CallbackHelper can create it.
         */
        private LoginCallbackImplementation(final NetLoginCredentials credentials) {
            this.credentials = credentials;
        }

        @Override
        public void success(final NetSession session, Response arg1) {

            if(mWizard != null){
                mWizard.closeDialog();
            }

            //save the location id
            try {
                // A null userSettings throws NullPointerException here; it is caught and logged so
                // the rest of the login steps still run.
                EVApplication.mInstance.saveLocationId(session.userSettings.location);
            } catch (final NullPointerException ex) {
                LogWrapper.e(TAG, "save location ID", ex);
            }

            // The heartbeat is stored by id and only then does its timer start. If storing throws,
            // the error is logged and the timer is not started.
            if (session.userSettings != null && session.userSettings.heartbeat != null) {
                final DbHeartbeat heartbeat = ModelConverter.heartbeatFromNetworkObject(session.userSettings.heartbeat);
                try {
                    EVApplication.mInstance.getDatabaseHelper().createOrUpdateEntityForId(
                            DbHeartbeat.class, heartbeat);
                    EVApplication.mInstance.startNewHeartbeatTimer(heartbeat);
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "sql", e);
                }
            }
            //data policy
            EVApplication.mInstance.setUserAgreeDataPolicy(true);
            //network receiver
            EVApplication.mInstance.enableNetworkStateReceiver();

            //sync on
            SyncAdapter.enabledDisableSyncService(ON, mContext);

            // Posted last, after the location, heartbeat, data policy, network receiver and sync
            // are set. The save-password flag comes from the wizard when present, otherwise from
            // credentials.savePW, together with the application's doingRelogin flag.
            EVApplication.mInstance.getEventBus().post(
                    new Event.LoginCompleted(this.credentials, session,
                            mWizard != null? mWizard.getSavePassword() : credentials.savePW,
                            EVApplication.mInstance.doingRelogin));
        }
    }

    /**
     * Returns at once if an attempt is in progress. Otherwise it waits 5000 ms on a new thread,
     * then logs in on that thread.
     */
    public final void tryLoginAgain(final NetLoginCredentials credentials) {
        if(tryingLogin){
            return;
        }
        // Set before the thread starts, so a second call in the meantime returns without
        // scheduling another attempt.
        tryingLogin = true;
        new Thread(new Runnable() {

            public void run() {

                try {
                    // An interrupted sleep is printed and the login still runs.
                    Thread.sleep(5000);
                } catch(Throwable tr) {
                    tr.printStackTrace();
                }

                try {

                    // The result goes through the same callback class, so a further 410, or a
                    // connection failure with lastResult set, comes back here. Retries therefore
                    // repeat with a 5000 ms gap for as long as the server keeps returning those
                    // errors.
                    WebServicesFactory.getInstance().getWsTasSession().doLoginAsync(credentials,
                            new LoginCallbackImplementation(credentials));
                } catch (Throwable ex) {
                    LogWrapper.e(TAG, "doRegistration", ex);
                }

                // Cleared once the call returns or throws, even before any response arrives.
                tryingLogin = false;
            }
        }).start();
    }
}
