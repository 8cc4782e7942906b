package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

/**
 * No fields; the NFC scan start is a separate type.
 */
public class Event$StartBarcodeScan extends EVABaseNetEvent {

    }
