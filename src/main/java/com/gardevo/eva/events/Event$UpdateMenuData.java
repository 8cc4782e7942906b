package com.gardevo.eva.events;

public class Event$UpdateMenuData {

        public String title;
        public String screenName;
        /**
         * Position stored as given; no range check against any menu happens here.
         */
        public int position;

        public Event$UpdateMenuData(String title, String screenName, int pos) {
            this.title = title;
            this.screenName = screenName;
            this.position = pos;
        }


    }
