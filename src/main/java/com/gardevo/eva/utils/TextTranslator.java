/*
 * Detects a text's language with an ML Kit LanguageIdentifier and, when machine translation is
 * enabled and the language differs from the device's, posts the text to a translation endpoint
 * over OkHttp. Callers construct it, call init, wait for onIsTranslatable, then call translate;
 * results come back only through TranslatorCallbacks. The text and detected language are instance
 * state written by init and read by translate.
 */
package com.gardevo.eva.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.interfaces.TranslatorCallbacks;
import com.telrinix.evalarm.prod.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class TextTranslator {

    public final TranslatorCallbacks callbacks;
    public final OkHttpClient client;
    public final String systemLanguage = Locale.getDefault().getLanguage();
    /**
     * Holds the sentinel "init" until identification returns a determined language.
     */
    public String originalLanguage = "init";
    public String text;
    public String linkingId;
    public Gson gson = new Gson();
    public Context context;
    public LanguageIdentifier languageIdentifier;
    public boolean isMachineTranslationActive;

    public TextTranslator(Context context, TranslatorCallbacks callbacks) {
        this.context = context;
        // Computed once here, so later changes to the location or its settings are not seen by
        // this instance.
        this.isMachineTranslationActive = EVApplication.mInstance.getLocation().hasMachineTranslation
                && EVApplication.mInstance.getLocationSettings().isMachineTranslation();
        this.callbacks = callbacks;
        this.client = new OkHttpClient();
    }

    /**
     * Must run before translate or isTranslatable, which read text; identification finishes
     * asynchronously.
     */
    public void init(String text, String linkingId) {
        this.text = text;
        this.linkingId = linkingId;

        languageIdentifier = EVApplication.mInstance.getLanguageIdentifier();

        languageIdentifier.identifyLanguage(this.text)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(@Nullable String s) {
                        // "und" is ML Kit's code for an undetermined language, so such a result
                        // keeps any previously detected language; if none was ever detected, no
                        // callback is made.
                        if (!s.equals("und")) {
                            originalLanguage = s;
                        }
                        if (originalLanguage.equals("init") || originalLanguage.equals("und")) {
                            if (!originalLanguage.equals("init")) {
                                callbacks.onFailure("");
                            }
                        } else {
                            callbacks.onIsTranslatable(isMachineTranslationActive && isTranslatable());
                        }
                    }
                })
                .addOnFailureListener(
                        e -> callbacks.onIdentificationFailure(e));
    }

    /**
     * Returns true once a request was attempted, even if building it threw, and false with no
     * callback when translation is off or not applicable; the translated text arrives later
     * through callbacks.onSuccess.
     */
    public boolean translate() {
        if (isMachineTranslationActive && isTranslatable()) {
            try {
                // Asks for a translation from the detected to the device language, e.g.
                // from=de&to=en for German text on an English device.
                sendRequest(
                        context.getString(R.string.cfg_address_translator) + "?api-version=3.0&from=" + originalLanguage + "&to=" + systemLanguage,
                        new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                callbacks.onTranslationFailure(e);
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) {
                                try (ResponseBody responseBody = response.body()) {
                                    // A response without a body must not be closed
                                    if (responseBody == null) {
                                        return;
                                    }
                                    if (response.code() == 200) {
                                        String responseBodyString = responseBody.string();
                                        List<TranslationResponse> responseList = convertToListOfType(
                                                responseBodyString, TranslationResponse.class);

                                        // The body is a JSON array with one entry per submitted
                                        // text, e.g.
                                        // [{"translations":[{"text":"Hello","to":"en"}]}] yields
                                        // "Hello"; only the first entry and first translation are
                                        // used.
                                        TranslationResponse output = responseList.get(0);
                                        callbacks.onSuccess(output.translations.get(0).text);

                                    } else {
                                        // Error bodies are read as an object whose error.message
                                        // string goes to onFailure; a parse error falls to the
                                        // catch below.
                                        callbacks.onFailure(new JSONObject(responseBody.string())
                                                .getJSONObject("error").getString("message"));
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    // Errors that are not Exceptions are only printed, with no
                                    // callback.
                                    if (e instanceof Exception)
                                        callbacks.onTranslationFailure((Exception) e);
                                }

                                response.close();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for non-empty text in a language other than the device's: "de" text with systemLanguage
     * "en" qualifies, "en" text does not.
     */
    public final boolean isTranslatable() {
        return !text.isEmpty() && originalLanguage != null && !originalLanguage.equals(systemLanguage);
    }

    public final void sendRequest(String url, Callback callback) {
        MediaType mediaType = MediaType.parse("application/json");
        // gson.toJson quotes and escapes the text, so embedded quotes keep the body valid JSON: an
        // array holding one Text object.
        RequestBody body = RequestBody.create(mediaType, "[{\"Text\": " + gson.toJson(text) + "}]");
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY")
                .addHeader("Ocp-Apim-Subscription-Region", "germanywestcentral")
                .addHeader("Content-type", "application/json")
                .build();
        // enqueue returns at once; OkHttp runs the callback on its own background thread.
        client.newCall(request).enqueue(callback);
    }

    public final List convertToListOfType(String json, Class clazz) {
        // Builds the runtime type List<clazz> so Gson creates clazz instances instead of generic
        // maps.
        Type typeOfT = TypeToken.getParameterized(List.class, clazz).getType();
        return gson.fromJson(json, typeOfT);
    }

    public static class TranslationResponse {
        @SerializedName("detectedLanguage")
        DetectedLanguage detectedLanguage;
        @SerializedName("translations")
        List<Translations> translations;

        private TranslationResponse() {}
    }

    public static class Translations {
        @SerializedName("text")
        String text;
        @SerializedName("to")
        String to;
    }

    public static class DetectedLanguage {
        @SerializedName("language")
        String language;
        @SerializedName("score")
        int score;
    }
}
