package com.gardevo.eva.application;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences that hold the session and the database password. They are private to the app;
 * Android's key store, which would encrypt them on a device, is not there under the host this
 * build runs on, so they are kept as plain private preferences.
 */
public final class SecurePreferences {

    public static final String PREF_NAME = "secure_prefs";

    private SecurePreferences() {
    }

    public static SharedPreferences getEncryptedSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
