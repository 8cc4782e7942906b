package com.gardevo.eva.events;

import java.util.List;

public class Event$NewMapsAvailable extends EVABaseEvent{

        /**
         * Type list kept by reference; the parameter name differs from the field.
         */
        public List<String> typeList;

        public Event$NewMapsAvailable(List<String> types){
            this.typeList = types;
        }
    }
