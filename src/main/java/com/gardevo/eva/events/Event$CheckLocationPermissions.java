package com.gardevo.eva.events;

public class Event$CheckLocationPermissions {

        /**
         * Stored as given; no range of allowed values is enforced here.
         */
        public int resultCode;

        public Event$CheckLocationPermissions(int resultCode) {
            this.resultCode = resultCode;
        }
    }
