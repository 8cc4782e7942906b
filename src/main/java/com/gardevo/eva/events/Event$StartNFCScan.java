package com.gardevo.eva.events;

import com.gardevo.eva.network.events.EVABaseNetEvent;

/**
 * No fields; barcode scanning is started by a separate type.
 */
public class Event$StartNFCScan extends EVABaseNetEvent {

    }
