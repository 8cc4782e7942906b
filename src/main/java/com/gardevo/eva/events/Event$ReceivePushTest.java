package com.gardevo.eva.events;

public class Event$ReceivePushTest {
        /**
         * Stored exactly as passed; no null or value check happens here.
         */
        public String pushVia;

        public Event$ReceivePushTest(String pushVia) {
            this.pushVia = pushVia;
        }
    }
