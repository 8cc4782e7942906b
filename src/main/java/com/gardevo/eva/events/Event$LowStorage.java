package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

/**
 * No fields; the OK-storage counterpart is a separate type, not a flag.
 */
public class Event$LowStorage extends EVABaseNetEvent {

    }
