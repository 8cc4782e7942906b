package com.gardevo.eva.events;

public class Event$UpdateProgressBar extends EVABaseEvent {
        public boolean show;
        /**
         * Neither value is checked; current may exceed max, or max be zero.
         */
        public int currentValue;
        public int maxValue;

        public Event$UpdateProgressBar(boolean show, int currentValue, int maxValue){
            this.show = show;
            this.currentValue = currentValue;
            this.maxValue = maxValue;
        }
    }
