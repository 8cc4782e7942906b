package com.gardevo.eva.scan.client;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.gardevo.eva.utils.LogWrapper;

/**
 * Tells the user how a scan ended: a short beep and vibration for a code that was found, an error
 * tone and a long vibration for one that was not.
 */
public final class BeepManager {

    private static final String TAG = "BeepManager";

    private final Activity activity;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public void playBeepSoundAndVibrate(boolean success) {
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            tone.startTone(success ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_NACK, 200);
            // Released once the tone has played: a release stops it at once.
            new Handler(Looper.getMainLooper()).postDelayed(tone::release, 200);
        } catch (Throwable t) {
            // Without a tone (e.g. muted audio) only the vibration remains.
            LogWrapper.e(TAG, "tone", t);
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(success ? 200 : 1000);
        }
    }
}
