package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

/**
 * Carries no version details; only its type is passed along to receivers.
 */
public class Event$InformAboutNewAppVersion extends EVABaseNetEvent {

    }
