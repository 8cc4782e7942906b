package com.gardevo.eva.events;

import com.gardevo.eva.database.model.DbEvacuation;

public class Event$EvacuateViaNFC extends EVABaseEvent{

        /**
         * The evacuation record is kept by reference and may be null.
         */
        public DbEvacuation user;
        public Event$EvacuateViaNFC(DbEvacuation user){
            this.user = user;
        }
    }
