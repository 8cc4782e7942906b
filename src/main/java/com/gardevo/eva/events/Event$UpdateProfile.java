package com.gardevo.eva.events;

import com.gardevo.eva.database.model.DbUser;

public class Event$UpdateProfile {

        /**
         * User record kept by reference, not copied; may be null.
         */
        public DbUser mUser;

        public Event$UpdateProfile(DbUser mUser) {
            this.mUser = mUser;
        }
    }
