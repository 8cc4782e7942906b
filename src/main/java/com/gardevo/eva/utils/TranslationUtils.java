/*
 * Keeps a boolean translated flag per observer key in the application's translation preferences;
 * init wipes all flags, and an unknown key reads as false.
 */
package com.gardevo.eva.utils;

import android.content.Context;

import com.gardevo.eva.application.EVApplication;

public abstract class TranslationUtils {

    public static void init(Context context) {
        EVApplication.mInstance.getTranslationPrefs().edit().clear().apply();
    }

    public static void saveTranslationState(Context context, String observer, boolean isTranslated) {
        // apply saves asynchronously; reads in this process see the value immediately.
        EVApplication.mInstance.getTranslationPrefs().edit().putBoolean(observer, isTranslated).apply();
    }

    public static boolean getTranslationState(Context context, String observer) {
        return EVApplication.mInstance.getTranslationPrefs().getBoolean(observer, false);
    }

}
