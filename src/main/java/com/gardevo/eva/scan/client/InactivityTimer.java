package com.gardevo.eva.scan.client;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the activity when a scan runs for five minutes without reading a code, so the camera
 * does not stay on unattended. Each read code starts the time anew; a paused scan does not count.
 */
public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishActivity;
    private boolean running;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        finishActivity = activity::finish;
        onActivity();
    }

    public void onActivity() {
        handler.removeCallbacks(finishActivity);
        running = true;
        handler.postDelayed(finishActivity, INACTIVITY_DELAY_MS);
    }

    public void onPause() {
        handler.removeCallbacks(finishActivity);
        running = false;
    }

    public void onResume() {
        if (!running) {
            onActivity();
        }
    }

    public void shutdown() {
        onPause();
    }
}
