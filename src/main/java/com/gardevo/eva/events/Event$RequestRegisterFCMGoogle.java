package com.gardevo.eva.events;

/**
 * No fields; only the request type itself carries meaning here.
 */
public final class Event$RequestRegisterFCMGoogle extends EVABaseRequest {

    }
