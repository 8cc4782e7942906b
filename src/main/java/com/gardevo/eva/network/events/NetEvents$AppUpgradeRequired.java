package com.gardevo.eva.network.events;

import retrofit.RetrofitError;

/**
 * Final user-action-required event; the originating RetrofitError is kept by the superclass.
 */
public final class NetEvents$AppUpgradeRequired extends NetEvents$ServerErrorUserActionRequired {
    public NetEvents$AppUpgradeRequired(RetrofitError error) {
        super(error);
    }
}
