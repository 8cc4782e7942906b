package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

public class Event$OkStorage extends EVABaseNetEvent {

    }
