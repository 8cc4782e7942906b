package com.gardevo.eva.events;

/////////////////////////////
    /// Request events
    /////////////////////////////

    public final class Event$RequestAutoReLogin extends EVABaseRequest {

    }
