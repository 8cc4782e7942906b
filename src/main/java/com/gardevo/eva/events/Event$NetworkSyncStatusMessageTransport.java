package com.gardevo.eva.events;

public final class Event$NetworkSyncStatusMessageTransport extends EVABaseEvent {

        /**
         * Wraps a status message in a separate event type; the reference is final.
         */
        public final Event$NetworkSyncStatusMessage message;

        public Event$NetworkSyncStatusMessageTransport(Event$NetworkSyncStatusMessage message) {
            this.message = message;
        }

        /**
         * Static factory, equivalent to calling the constructor.
         */
        public static Event$NetworkSyncStatusMessageTransport wrap(Event$NetworkSyncStatusMessage message) {
            return new Event$NetworkSyncStatusMessageTransport(message);
        }

        @Override
        public String toString() {
            // Calls the no-argument toString, not toString(Context); a null message prints as
            // "null".
            return "NetworkSyncStatusMessageTransport:" + message;
        }
    }
