package com.gardevo.eva.events;

/**
 * No fields and no base class; the type alone is the message.
 */
public class Event$CheckExtendedPermissions {
        public Event$CheckExtendedPermissions() {
        }
    }
