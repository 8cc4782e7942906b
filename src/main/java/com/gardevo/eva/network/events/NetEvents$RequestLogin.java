package com.gardevo.eva.network.events;

/**
 * All four flags default to false. Each constructor sets only a leading run of them, in the order
 * pushOnLogout, relogin, roleChanged, passwordInvalid.
 */
public final class NetEvents$RequestLogin extends EVABaseNetEvent {
    public boolean pushOnLogout = false;
    public boolean relogin = false;
    public boolean roleChanged = false;
    public boolean passwordInvalid = false;

    public NetEvents$RequestLogin() {
        super();
    }

    public NetEvents$RequestLogin(boolean pushOnLogout) {
        super();
        this.pushOnLogout = pushOnLogout;
    }

    public NetEvents$RequestLogin(boolean pushOnLogout, boolean reLogin) {
        super();
        this.pushOnLogout = pushOnLogout;
        this.relogin = reLogin;
    }

    public NetEvents$RequestLogin(boolean pushOnLogout, boolean reLogin, boolean roleChanged, boolean passwordInvalid) {
        super();
        this.pushOnLogout = pushOnLogout;
        this.relogin = reLogin;
        this.roleChanged = roleChanged;
        this.passwordInvalid = passwordInvalid;
    }
}
