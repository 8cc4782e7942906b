/*
 * Wraps service interfaces in a dynamic proxy whose invoke runs each synchronous call against
 * proxiedWebService and reacts to RetrofitError statuses: it retries, logs in again on a 401 or a
 * session 404, switches servers on a 502 or a connection failure, and waits out a 410. Recovery
 * uses the SessionProvider for credentials, session storage and relogin flags, WebServicesFactory
 * for fresh TAS and CAS services, and the EventBus for login, upgrade and error events.
 * sessionStolen and sessionInProgress belong to each proxy, while globalRetries is shared. invoke
 * returns the call's result, rethrows the last error, or returns null.
 */
package com.gardevo.eva.network.webservices;

import com.gardevo.eva.network.events.NetEvents;
import com.gardevo.eva.network.model.request.NetLoginCredentials;
import com.gardevo.eva.network.model.response.NetServerHosts;
import com.gardevo.eva.network.model.response.session.NetSession;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

/**
 * Proxy used to automatically request user login information from the session provider in order to reestablish a previously initialized session.
 */
public class WSAuthenticationProxy implements InvocationHandler {

    /**
     * Source of credentials, session storage and the relogin flag; the retry loop reads and
     * updates it, so its state carries across calls.
     */
    public final SessionProvider connection;

    /**
     * The fully-featured service object to which all operations are delegated.
     */
    public Object proxiedWebService;
    /**
     * May be null; every post is guarded, so without a bus no events are sent, and some loop exits
     * then do not happen.
     */
    public final EventBus mEventBus;

    /**
     * Static, so the count is shared by every proxy instance and thread. It is reset to 0 after a
     * successful call, on the 200/204 error path, or when it reaches 3 after a 500/502.
     */
    public static int globalRetries = 0;

    /**
     * Set on a 409 when no relogin is running; while it is true, any later failure ends the loop
     * at once and manageCredentials refuses credentials. Only a RetrofitError carrying 200 or 204
     * clears it.
     */
    public boolean sessionStolen = false;
    /**
     * While true, a 401 on this proxy ends the loop instead of starting a second relogin.
     */
    public boolean sessionInProgress = false;

    /**
     * Reads the whole error body as UTF-8 text; a null response or body gives null, and a read
     * failure gives the exception's message, which may itself be null.
     */
    public static String readResponseBody(Response response) {
        if (response == null)
            return null;
        if (response.getBody() == null)
            return null;

        String responseBody = null;
        try {
            TypedInput body = response.getBody();
            responseBody = IOUtils.toString(body.in(), "UTF-8");

        } catch (Throwable t) {
            t.printStackTrace();
            responseBody = t.getMessage();
        }
        return responseBody;
    }

    /**
     * Builds a java.lang.reflect.Proxy implementing the given interfaces, with a fresh handler per
     * proxy, so every call on the result lands in invoke and is forwarded to fullFuncService.
     */
    public static Object newInstance(Object fullFuncService, EventBus eventBus, SessionProvider provider, Class... exposedServices) {
        return Proxy.newProxyInstance(WSAuthenticationProxy.class.getClassLoader(),
                exposedServices,
                new WSAuthenticationProxy(fullFuncService, eventBus, provider));
    }

    public WSAuthenticationProxy(Object proxiedWebService, EventBus eventBus, SessionProvider provider) {
        this.proxiedWebService = proxiedWebService;
        this.mEventBus = eventBus;
        this.connection = provider;
    }

    /**
     * Runs the call in two passes, i = 0 and 1; a 410 sets i to -1 so that two more passes follow.
     * expectedHttpResponseCode carries the last status into the next pass and into the final
     * decision. After a 500 or 502, or a lost connection (recorded as 500), the method returns
     * null instead of throwing. For example, two 500 answers in a row post two SYNC_ERROR events,
     * end the loop and return null.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        // Exempt Object methods from processing. They're not content
        // operations.
        if (method.getDeclaringClass() == Object.class) {
            // Object methods such as equals, hashCode and toString run on the handler itself, not
            // on the wrapped service.
            return method.invoke(this, args);
        }
        // Only care about synchronous calls.
        if (method.getGenericReturnType() == void.class) {
            // Retrofit callback methods return void, and this loop needs the call's result or
            // exception on the calling thread.
            throw new IllegalStateException(
                    "WSAuthenticationProxy is not intended for use with asynchronous operations.");
        }
        // Perform the operation, looping as necessary for authentication.
        Exception rethrowException = null;

        // Starts at 200, so the first pass never refetches the service or hits the retry cap.
        int expectedHttpResponseCode = 200;

        attempts:
        for (int i = 0; i <= 1; i++) {
            try {
                // After three or more failed calls in a row, a 500/502 skips the call and resets
                // the counter. The loop then exits and invoke returns null.
                if (globalRetries >= 3 && (expectedHttpResponseCode == 502 || expectedHttpResponseCode == 500)) {
                    globalRetries = 0;
                } else {
                    if (expectedHttpResponseCode == 502) {
                        expectedHttpResponseCode = 200;
                        // After a 502 and a successful server lookup, the wrapped service is
                        // replaced by a fresh TAS service, and the replacement stays for all later
                        // calls on this proxy.
                        proxiedWebService = WebServicesFactory.getInstance().getWsTas();
                        expectedHttpResponseCode = 200;
                    }
                    // Incremented before the call and reset only on success, so consecutive
                    // failures on any proxy add up toward the cap of 3.
                    globalRetries++;
                    // Reflection wraps the service's exception in an InvocationTargetException,
                    // which is why the catch below examines getCause.
                    Object result = method.invoke(proxiedWebService, args);
                    globalRetries = 0;
                    return result;
                }
            } catch (Throwable t) {
                // Once a 409 has marked the session stolen, no recovery is tried; the loop ends,
                // and the last recorded error, if any, decides the outcome.
                if (sessionStolen) {
                    break;
                }
                System.out.println(String.format("exception in method: %s", method.getName()));
                t.printStackTrace();

                Throwable cause = t.getCause();

                // The offline marker is looked for on the cause, or on t when there is none, and
                // is thrown at once as a new Exception, skipping every retry.
                Throwable offline = cause != null ? cause : t;
                if (offline.getMessage() != null) {
                    if (offline.getMessage().equals("TAS_SERVER_OFFLINE")) {
                        throw new Exception("TAS_SERVER_OFFLINE");
                    }
                }

                if (cause instanceof RetrofitError) {
                    // A connection failure also posts a request for a connectivity check.
                    if (mEventBus != null && cause.getMessage() != null && cause.getMessage().contains("Failed to connect to")) {
                        mEventBus.post(new NetEvents.CheckGoogleConnection());
                    }
                    RetrofitError retrofitError = (RetrofitError) cause;
                    // Kept as the error to rethrow unless a later step replaces or clears it.
                    rethrowException = retrofitError;

                    Response response = retrofitError.getResponse();
                    // Only a real HTTP answer goes through the status switch; a missing response
                    // or a connection failure takes the server-switch branch below.
                    if (response != null && (rethrowException.getMessage() == null || !rethrowException.getMessage().contains("Failed to connect to"))) {
                        int httpResponseCode = response.getStatus();
                        // Remembered for the next pass and for the final throw-or-null decision.
                        expectedHttpResponseCode = httpResponseCode;
                        String responseBody = readResponseBody(response);

                        System.out.println(String.format("error performing network operation: %s, %d, response: %s\r\n%s", method.getName(), httpResponseCode, responseBody, rethrowException.getMessage()));

                        switch (httpResponseCode) {
                            // A RetrofitError carrying a success status clears the stolen flag and
                            // the shared counter, and the call is tried again.
                            case 200:
                            case 204: {
                                sessionStolen = false;
                                globalRetries = 0;
                                continue;
                            }
                            // If a relogin is already running, the 409 is not treated as a stolen
                            // session; either way the loop ends and the error goes to the final
                            // rethrow check.
                            case 409: {
                                // --- user logged from another device ---
                                if (!connection.isRelogin()) {
                                    sessionStolen = true;
                                    connection.setSessionAsStolen();
                                    connection.checkLimitedPermission();
                                    if (mEventBus != null) {
                                        mEventBus.postSticky(new NetEvents.StolenSession(retrofitError));
                                    }
                                }
                                break attempts;
                            }
                            // The body and URL are reported as a SYNC_ERROR event. If credentials
                            // exist and the server lookup returns hosts, the next pass refetches
                            // the service because the status is 502, unless the shared counter has
                            // reached 3. Otherwise the method ends with null.
                            case 502: {
                                System.out.println("Error code 502 reached");
                                if (mEventBus != null) {
                                    mEventBus.post(new NetEvents.CreateCustomEvent("SYNC_ERROR", "502", responseBody + " - " + retrofitError.getUrl()));
                                }

                                NetLoginCredentials mLoginCredentials = manageCredentials();
                                if (mLoginCredentials != null) {
                                    if (manageServerCommunication(mLoginCredentials, true)) {
                                        continue;
                                    }
                                }
                                break attempts;
                            }
                            case 404: {
                                // A 404 on any URL outside the sessions path is retried as it is.
                                if (!retrofitError.getUrl().contains("/sessions/")) {
                                    continue;
                                }
                                // a missing session is handled like an expired one
                            }
                            case 401: {
                                try {
                                    // The stale session is dropped before any relogin; a failure
                                    // here is printed and ignored, so the relogin still goes
                                    // ahead.
                                    connection.manageOldSession();
                                } catch (Throwable tt) {
                                    tt.printStackTrace();
                                }
                                // --- session expired, let's relogin ---
                                if (!connection.isRelogin() && !sessionInProgress && !sessionStolen) {
                                    // Relogin steps: mark it in progress, fetch credentials,
                                    // refresh the server list without adding servers, log in
                                    // through the session service, save the session, pause, then
                                    // retry the original call.
                                    try {
                                        sessionInProgress = true;
                                        connection.setRelogin(true);
                                        NetLoginCredentials mLoginCredentials = manageCredentials();
                                        // Missing credentials or a failed server lookup end the
                                        // loop with the original 401 error.
                                        if (mLoginCredentials == null || !manageServerCommunication(mLoginCredentials, false)) {
                                            break attempts;
                                        }
                                        try {
                                            NetSession session = WebServicesFactory.getInstance().getWsTasSession().doLogin(mLoginCredentials);
                                            // A null session falls through to the end of this
                                            // block, which clears the flags and retries with the
                                            // 401 error still recorded.
                                            if (session != null) {
                                                boolean roleChanged = connection.saveSession(session);
                                                try {
                                                    // This 3-second pause follows the save whatever
                                                    // saveSession returned; an interrupt restores the
                                                    // thread's flag, clears the relogin state and ends
                                                    // the loop.
                                                    Thread.sleep(3000);
                                                } catch (InterruptedException tt) {
                                                    Thread.currentThread().interrupt();
                                                    sessionInProgress = false;
                                                    connection.setRelogin(false);
                                                    break attempts;
                                                }
                                                if (roleChanged) {
                                                    // saveSession returns true only when a role
                                                    // change started a logout: the original call is
                                                    // not repeated, and the original error is
                                                    // rethrown at the end.
                                                    break attempts;
                                                }
                                                // The session was saved normally, so the state is
                                                // cleared and the call is tried again after a
                                                // further pause.
                                                rethrowException = null;
                                                sessionInProgress = false;
                                                connection.setRelogin(false);
                                                try {
                                                    Thread.sleep(3000);
                                                } catch (InterruptedException tt) {
                                                    Thread.currentThread().interrupt();
                                                    break attempts;
                                                }
                                                continue;
                                            }
                                        } catch (RetrofitError relogin) {

                                            // Errors from the login call itself are sorted by
                                            // status; outcomes that do not break fall through to
                                            // the block end, which clears the relogin flags and
                                            // retries the call.
                                            String responseBody01 = readResponseBody(relogin.getResponse());
                                            // A 426 posts a sticky upgrade event, and the call is
                                            // then retried.
                                            if (relogin.getResponse() != null && relogin.getResponse().getStatus() == 426) {
                                                if (mEventBus != null) {
                                                    mEventBus.postSticky(new NetEvents.AppUpgradeRequired(relogin));
                                                }
                                            } else if (relogin.getResponse() != null && relogin.getResponse().getStatus() == 401) {
                                                // A 401 on login drops the session and asks for a
                                                // fresh login, yet the call is still retried
                                                // afterwards.
                                                connection.manageOldSession();
                                                connection.checkLimitedPermission();
                                                if (mEventBus != null) {
                                                    mEventBus.post(new NetEvents.RequestLogin(true));
                                                }
                                            } else if (relogin.getResponse() != null && relogin.getResponse().getStatus() == 403) {
                                                // A 403 asks for login, but it ends the loop only
                                                // when a bus exists; without one the call is
                                                // retried.
                                                connection.checkLimitedPermission();
                                                if (mEventBus != null) {
                                                    mEventBus.post(new NetEvents.RequestLogin(true));
                                                    sessionInProgress = false;
                                                    connection.setRelogin(false);
                                                    break attempts;
                                                }
                                            } else if (relogin.getResponse() != null && relogin.getResponse().getStatus() == 404 && responseBody01 != null && (responseBody01.contains("{\"user\":\"deleted\"}") || responseBody01.contains("{\"user\":\"notfound\"}"))) {
                                                // A 404 whose body marks the user as deleted or not
                                                // found is handled like a 401 on login, and it ends
                                                // the loop when a bus exists.
                                                connection.manageOldSession();
                                                connection.checkLimitedPermission();
                                                if (mEventBus != null) {
                                                    mEventBus.post(new NetEvents.RequestLogin(true));
                                                    sessionInProgress = false;
                                                    connection.setRelogin(false);
                                                    break attempts;
                                                }
                                            } else if (relogin.getResponse() != null && relogin.getResponse().getStatus() == 410) {
                                                try {
                                                    // A 410 on login waits 5 seconds; an interrupt ends
                                                    // the loop with the thread's flag restored.
                                                    Thread.sleep(5000L);
                                                } catch (InterruptedException tt) {
                                                    Thread.currentThread().interrupt();
                                                    sessionInProgress = false;
                                                    connection.setRelogin(false);
                                                    break attempts;
                                                }
                                                // restart counting attempts from the first one
                                                i = -1;

                                                try {
                                                    sessionInProgress = false;
                                                    connection.setRelogin(false);
                                                    System.out.println("Location is loading on Server");
                                                } catch (Throwable tt) {
                                                    tt.printStackTrace();
                                                }
                                                continue;
                                            } else {
                                                // Any other login error replaces the 401 as the
                                                // error to rethrow if the loop ends.
                                                rethrowException = relogin;
                                            }

                                        } catch (Exception e) {
                                            // Other exceptions during login, such as one from
                                            // saveSession, are recorded in the same way.
                                            rethrowException = e;
                                        }

                                    } catch (Throwable tt) {
                                        // Anything thrown elsewhere in the relogin, including a
                                        // RetrofitError from the server lookup, is printed and the
                                        // flags are cleared.
                                        tt.printStackTrace();
                                        sessionInProgress = false;
                                        connection.setRelogin(false);
                                    }
                                    // Common exit for relogin outcomes that did not break: the
                                    // flags are cleared, and the next pass repeats the call, or
                                    // the loop ends if this was the last pass.
                                    sessionInProgress = false;
                                    connection.setRelogin(false);
                                    continue;
                                }
                                // A relogin already running, or a stolen session, ends the loop
                                // with the 401 error pending.
                                break attempts;
                            }
                            // An interrupt during this wait is swallowed. Each 410 resets the pass
                            // count, so the call keeps waiting and retrying for as long as 410
                            // comes back.
                            case 410: {
                                try {
                                    Thread.sleep(5000L);
                                } catch (Throwable tt) {
                                }
                                System.out.println("Location is loading on Server");
                                // restart counting attempts from the first one
                                i = -1;
                                continue;
                            }
                            case 403: {
                                // Only a body marking the user deleted or not found, with a bus
                                // present, drops the session, asks for login and ends the loop;
                                // any other 403 is retried.
                                if (responseBody != null && (responseBody.contains("{\"user\":\"deleted\"}") || responseBody.contains("{\"user\":\"notfound\"}"))) {
                                    connection.manageOldSession();
                                    connection.checkLimitedPermission();
                                    if (mEventBus != null) {
                                        mEventBus.post(new NetEvents.RequestLogin(true));
                                        break attempts;
                                    }
                                }
                                continue;
                            }

                            case 426: {
                                if (mEventBus != null) {
                                    // The upgrade notice is posted sticky, so subscribers that
                                    // register later still receive it; the call is then retried.
                                    mEventBus.postSticky(new NetEvents.AppUpgradeRequired(retrofitError));
                                }
                                continue;
                            }

                            // Any other status, 500 included, is reported as SYNC_ERROR with its
                            // code, body and URL, and the call is retried; a failure to post is
                            // printed and ignored.
                            default: {
                                if (mEventBus != null) {
                                    // do not send network error custom event in case of read confirmation error 422
                                    if ((httpResponseCode == 422 && retrofitError.getUrl().contains("/read_confirmations"))
                                            || (httpResponseCode == 422 && retrofitError.getUrl().contains("/confirmations")))
                                        continue;
                                    try {
                                        mEventBus.post(new NetEvents.CreateCustomEvent("SYNC_ERROR", "" + httpResponseCode, responseBody + " - " + retrofitError.getUrl()));
                                    } catch (Throwable ne) {
                                        ne.printStackTrace();
                                    }
                                }
                                continue;
                            }
                        }
                    } else {
                        // No HTTP answer: credentials are fetched and the server list is refreshed
                        // with servers added. The status becomes 500 either way, so a success
                        // retries without refetching the service, and a failure ends the loop with
                        // null.
                        NetLoginCredentials credentials = manageCredentials();
                        if (manageServerCommunication(credentials, true)) {
                            expectedHttpResponseCode = 500;
                            continue;
                        }
                        expectedHttpResponseCode = 500;
                    }
                } else {
                    // A cause other than RetrofitError is recorded and the call is retried.
                    Throwable failure = cause != null ? cause : t;
                    rethrowException = failure instanceof Exception ? (Exception) failure : new Exception(failure);
                    continue;
                }
            }
            break;
        }
        // The last error is thrown only when the last status was not 500 or 502 and its message is
        // null or free of both exclusion texts. A 409, for example, rethrows its RetrofitError,
        // while a 502 that finds no server yields null.
        if (rethrowException != null) {
            if (!(expectedHttpResponseCode == 502 || expectedHttpResponseCode == 500)) {
                if (rethrowException.getLocalizedMessage() == null || (!rethrowException.getLocalizedMessage().contains("retrofit.client.Response.getStatus()' on a null object reference") && !rethrowException.getLocalizedMessage().contains("interrupted"))) {
                    throw rethrowException;
                }
            }
        }
        return null;
    }

    /**
     * Returns the provider's credentials, or null when there are none, the session is stolen, or a
     * logout was requested. In the null case it checks limited permissions for a stolen session,
     * posts RequestLogin unless a logout was requested, and clears the relogin state.
     */
    public final NetLoginCredentials manageCredentials() {
        NetLoginCredentials credentials = connection.getCredentials();
        if (credentials == null || sessionStolen || connection.isLogoutRequested()) {

            if (sessionStolen) {
                connection.checkLimitedPermission();
            }

            if (mEventBus != null && !connection.isLogoutRequested()) {
                mEventBus.post(new NetEvents.RequestLogin(sessionStolen));
            }

            sessionInProgress = false;
            connection.setRelogin(false);
            return null;
        }
        return credentials;
    }

    /**
     * Asks the central server for the TAS hosts of this namespace. When the converted
     * ServerSettings succeeded with at least one host, it saves them through the provider, pauses
     * 3 seconds and returns true. addServers is passed on to saveTasEndpoint, and a RetrofitError
     * from the lookup is not caught here but reaches the caller.
     */
    public final boolean manageServerCommunication(NetLoginCredentials mLoginCredentials, boolean addServers) {
        if (mLoginCredentials == null)
            return false;

        NetServerHosts servers = WebServicesFactory.getInstance().getWsCas().getServerUrl(mLoginCredentials.namespace);
        if (servers != null) {
            ServerSettings list = servers.toServerSettings(true);
            if (list.success && !list.serverList.isEmpty()) {
                connection.saveTasEndpoint(list, addServers);
                try {
                    Thread.sleep(3000);
                } catch (Throwable tt) {
                }
                return true;
            }
        }
        return false;
    }
}
