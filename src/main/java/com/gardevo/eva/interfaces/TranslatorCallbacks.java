/*
 * Callbacks for a translation flow: identification failure, translatability result, translation
 * failure, a string error, and the translated text on success.
 */
package com.gardevo.eva.interfaces;

public interface TranslatorCallbacks {
    void onIdentificationFailure(Exception exception);

    void onIsTranslatable(boolean isTranslatable);

    void onTranslationFailure(Exception exception);

    void onFailure(String e);

    void onSuccess(String translatedText);

}
