package com.gardevo.eva.network.events;

import retrofit.RetrofitError;

/**
 * Final user-action error variant; its RetrofitError is read through getError().
 */
public final class NetEvents$StolenSession extends NetEvents$ServerErrorUserActionRequired {
    public NetEvents$StolenSession(RetrofitError error) {
        super(error);
    }
}
