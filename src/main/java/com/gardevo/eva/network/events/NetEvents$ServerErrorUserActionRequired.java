package com.gardevo.eva.network.events;

import retrofit.RetrofitError;

/**
 * Base for server errors needing user action; stores the RetrofitError as given, without a null
 * check.
 */
public abstract class NetEvents$ServerErrorUserActionRequired extends EVABaseNetEvent {

    public final RetrofitError error;

    public NetEvents$ServerErrorUserActionRequired(RetrofitError error) {
        super();
        this.error = error;
    }

    public RetrofitError getError() {
        return error;
    }
}
