package com.gardevo.eva.events;

// Logout event
    public final class Event$LogoutCompleted extends EVABaseResponse {
        public boolean relogin = false;
        /**
         * Defaults here are always overwritten by the only constructor; every flag must be passed.
         */
        public boolean roleChanged = true;
        public boolean cleanDB = false;
        public boolean passwordInvalid = false;

        public Event$LogoutCompleted(boolean relogin, boolean roleChanged, boolean cleanDb, boolean passwordInvalid) {
            this.relogin = relogin;
            this.roleChanged = roleChanged;
            this.cleanDB = cleanDb;
            this.passwordInvalid = passwordInvalid;
        }
    }
