package com.gardevo.eva.events;

import com.gardevo.eva.fragments.menu.PushType;

public class Event$PushCheckSuccess {
        /**
         * Push type stored by reference; the error counterpart carries nothing at all.
         */
        public PushType type;

        public Event$PushCheckSuccess(PushType pushType) {
            type = pushType;
        }
    }
