package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

/**
 * Abstract and empty, so only a subclass can ever be created.
 */
public abstract class Event$ShowEVALARMNews extends EVABaseNetEvent {
    }
