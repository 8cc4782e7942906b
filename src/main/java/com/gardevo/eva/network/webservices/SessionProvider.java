package com.gardevo.eva.network.webservices;

import com.gardevo.eva.network.model.request.NetLoginCredentials;
import com.gardevo.eva.network.model.response.session.NetSession;

/**
 * Called by WSAuthenticationProxy to read credentials, persist sessions and endpoints, and set the
 * relogin flag it checks before starting another relogin. saveTasEndpoint receives true from the
 * 502 and no-response paths and false from the 401 relogin path.
 */
public interface SessionProvider {
    /**
     * Get NetSession object
     *
     * @return NetSession object
     */
    NetSession getActiveSession();

    /**
     * Get LoginCredential object
     *
     * @return LoginCredential object
     */
    NetLoginCredentials getCredentials();

    /**
     * Get API Version String
     *
     * @return API Version String
     */
    String getApiVersion();

    /**
     * Get Device informations
     *
     * @return Device informations
     */
    String getDeviceInfo();

    /**
     * saves received session
     *
     * @param mTasSession session to save
     * @return if the session was saved
     */
    boolean saveSession(NetSession mTasSession);

    /**
     * delete old session
     */
    void manageOldSession();

    /**
     * Check if user logged in.
     *
     * @return if user logged in.
     */
    boolean isUserLoggedIn();

    /**
     * @return if the logout requested from the user
     */
    boolean isLogoutRequested();

    /**
     * @return if session should be reestablish for the user
     */
    boolean isRelogin();

    /**
     * save tas endpoint info
     *
     * @param serverList servers to save
     */
    void saveTasEndpoint(ServerSettings serverList, boolean isAdded);

    /**
     * define if session should be reestablish for the user
     *
     * @param aFlag relogin flag
     */
    void setRelogin(boolean aFlag);

    /**
     * check if any user limited permission is present
     */
    void checkLimitedPermission();

    /**
     * set current user as not logged
     */
    void setSessionAsStolen();
}
