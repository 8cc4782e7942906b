package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

/**
 * No fields; only the type itself carries meaning here.
 */
public class Event$UpdateInformationEvent extends EVABaseNetEvent{

    }
