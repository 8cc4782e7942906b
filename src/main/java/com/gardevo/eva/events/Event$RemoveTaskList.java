package com.gardevo.eva.events;

import com.gardevo.eva.database.model.relation.LnkTaskItem_TaskList;
import com.gardevo.eva.network.events.EVABaseNetEvent;

public class Event$RemoveTaskList extends EVABaseNetEvent {
        /**
         * Link item kept by reference; no null check, so receivers may see null.
         */
        public LnkTaskItem_TaskList item;

        public Event$RemoveTaskList(LnkTaskItem_TaskList item) {
            this.item = item;
        }
    }
