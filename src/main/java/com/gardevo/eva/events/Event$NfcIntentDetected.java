package com.gardevo.eva.events;

import android.nfc.Tag;

public class Event$NfcIntentDetected {
        /**
         * The Android NFC Tag is stored by reference; may be null, unchecked.
         */
        public Tag tag;
        public Event$NfcIntentDetected(Tag tag){
            this.tag = tag;
        }
    }
