package com.gardevo.eva.events;

import java.util.List;

public class Event$CallTelcoMember{
        /**
         * The list reference is kept as passed, so later edits by the caller show.
         */
        public List<String> numbers;
        public String singleName;

        public Event$CallTelcoMember(List<String> numbers, String singleName){
            this.numbers = numbers;
            this.singleName = singleName;
        }
    }
