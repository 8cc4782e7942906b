package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

/**
 * No fields; its type alone carries the signal, nothing else travels.
 */
public class Event$ShowLastAlarmEvent extends EVABaseNetEvent {
    }
