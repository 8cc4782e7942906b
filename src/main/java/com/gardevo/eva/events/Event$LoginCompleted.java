package com.gardevo.eva.events;

import com.gardevo.eva.network.model.request.NetLoginCredentials;
import com.gardevo.eva.network.model.response.session.NetSession;

// Login event
    public final class Event$LoginCompleted extends EVABaseResponse {
        public NetLoginCredentials credentials;
        public NetSession mSession;
        /**
         * Both initial values are always replaced by the only constructor, so they never take
         * effect.
         */
        public boolean saveData = true;
        public boolean relogin = false;


        /**
         * Credentials and session are stored by reference, not copied.
         */
        public Event$LoginCompleted(NetLoginCredentials credentials, NetSession mSession, boolean saveData, boolean relogin) {
            this.credentials = credentials;
            this.mSession = mSession;
            this.saveData = saveData;
            this.relogin = relogin;
        }

    }
