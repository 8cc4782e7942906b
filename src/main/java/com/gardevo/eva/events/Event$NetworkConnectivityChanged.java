package com.gardevo.eva.events;

public class Event$NetworkConnectivityChanged extends EVABaseEvent {
        public boolean isConnected;

        /**
         * The parameter name differs, but it sets isConnected directly as given.
         */
        public Event$NetworkConnectivityChanged(boolean isEnabled) {
            this.isConnected = isEnabled;
        }
    }
