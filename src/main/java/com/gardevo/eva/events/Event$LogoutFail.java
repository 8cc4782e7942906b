package com.gardevo.eva.events;

/**
 * No fields; no failure reason is carried, only the type itself.
 */
public class Event$LogoutFail extends EVABaseEvent {

    }
