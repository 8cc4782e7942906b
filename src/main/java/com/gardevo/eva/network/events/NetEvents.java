/*
 * Event types for network outcomes, each one descending from EVABaseNetEvent and carrying its data
 * in public fields that the constructors set. ServerErrorUserActionRequired gives
 * AppUpgradeRequired and StolenSession the RetrofitError that caused them. RequestLogin carries
 * four flags that default to false.
 */
package com.gardevo.eva.network.events;

import retrofit.RetrofitError;

public class NetEvents {

    public static abstract class APIExpired extends EVABaseNetEvent {
    }

    /**
     * The failing RetrofitError is kept by ServerErrorUserActionRequired.
     */
    public static final class AppUpgradeRequired extends ServerErrorUserActionRequired {
        public AppUpgradeRequired(RetrofitError error) {
            super(error);
        }
    }

    public static class ChangeTasServer extends EVABaseNetEvent {

        // Contains the new TAS server url, built as https://<host>/api/v1
        public String newTas;

        /**
         * Expects a bare host: a value that already carries a scheme would get a second one in
         * front.
         */
        public ChangeTasServer(String newTas) {
            this.newTas = "https://" + newTas + "/api/v1";
        }
    }

    public static class CheckGoogleConnection extends EVABaseNetEvent {
        public CheckGoogleConnection() {
            super();
        }
    }

    public static class CreateCustomEvent extends EVABaseNetEvent {
        public String title;
        public String code;
        public String event;

        public CreateCustomEvent(String title, String code, String event) {
            super();
            this.title = title;
            this.code = code;
            this.event = event;
        }
    }

    public static class PasswordInvalid extends EVABaseNetEvent {
        public PasswordInvalid() {
            super();
        }
    }

    public static final class RequestAutoReLogin extends EVABaseNetEvent {
    }

    public static final class RequestLogin extends EVABaseNetEvent {
        public boolean pushOnLogout = false;
        public boolean relogin = false;
        public boolean roleChanged = false;
        public boolean passwordInvalid = false;

        public RequestLogin() {
            super();
        }

        public RequestLogin(boolean pushOnLogout) {
            super();
            this.pushOnLogout = pushOnLogout;
        }

        public RequestLogin(boolean pushOnLogout, boolean reLogin) {
            super();
            this.pushOnLogout = pushOnLogout;
            this.relogin = reLogin;
        }

        /**
         * Only this constructor sets roleChanged and passwordInvalid; the shorter ones leave them
         * false, and the one-argument form also leaves relogin false.
         */
        public RequestLogin(boolean pushOnLogout, boolean reLogin, boolean roleChanged, boolean passwordInvalid) {
            super();
            this.pushOnLogout = pushOnLogout;
            this.relogin = reLogin;
            this.roleChanged = roleChanged;
            this.passwordInvalid = passwordInvalid;
        }
    }

    public static class RoleChanged extends EVABaseNetEvent {
        public RoleChanged() {
            super();
        }
    }

    /**
     * The error is final and public; getError returns that same reference.
     */
    public static abstract class ServerErrorUserActionRequired extends EVABaseNetEvent {

        public final RetrofitError error;

        public ServerErrorUserActionRequired(RetrofitError error) {
            super();
            this.error = error;
        }

        public RetrofitError getError() {
            return error;
        }
    }

    public static final class StolenSession extends ServerErrorUserActionRequired {
        public StolenSession(RetrofitError error) {
            super(error);
        }
    }

    public static class WebserviceInitCompleted extends EVABaseNetEvent {
        /**
         * Set from the constructor's target argument; toString prints only this value, so a target
         * of "x" gives "WebserviceInitCompleted{x}".
         */
        public String targer;

        public WebserviceInitCompleted(String target) {
            super();
            this.targer = target;
        }

        @Override
        public String toString() {
            return "WebserviceInitCompleted{" +
                    targer +
                    '}';
        }
    }
}
