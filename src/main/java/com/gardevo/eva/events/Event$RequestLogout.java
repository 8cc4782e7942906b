package com.gardevo.eva.events;

public final class Event$RequestLogout extends EVABaseRequest {



        public boolean relogin = false;
        public boolean roleChanged = false;
        public boolean cleanDB = false;
        public boolean passwordInvalid = false;

        /**
         * All four flags stay false for any flag a constructor does not take.
         */
        public Event$RequestLogout() {
        }

        public Event$RequestLogout(boolean relogin, boolean roleChanged) {
            this.relogin = relogin;
            this.roleChanged = roleChanged;
        }

        public Event$RequestLogout(boolean relogin, boolean roleChanged, boolean cleandb) {
            this.relogin = relogin;
            this.roleChanged = roleChanged;
            this.cleanDB = cleandb;
        }

        /**
         * Argument order differs from the other constructors and from LogoutCompleted:
         * passwordInvalid comes first, relogin last.
         */
        public Event$RequestLogout(boolean passwordInvalid, boolean roleChanged, boolean cleandb, boolean relogin) {
            this.passwordInvalid = passwordInvalid;
            this.relogin = relogin;
            this.roleChanged = roleChanged;
            this.cleanDB = cleandb;
        }

    }
