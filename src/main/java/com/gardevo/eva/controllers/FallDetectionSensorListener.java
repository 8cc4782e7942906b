/*
 * Detects a fall from accelerometer samples as a sharp jolt followed by a long stillness. Each
 * processed sample gives a speed: the length of the change from the previous sample divided by the
 * elapsed seconds. A speed of at least fallDetectionThreshold marks a fall. While a fall is
 * active, a speed at or below groundDetectionThreshold starts a ground phase, and any faster
 * sample ends it. A ground phase lasting groundDetectionTime triggers the controller's alarm and
 * resets the state.
 */
package com.gardevo.eva.controllers;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import java.util.Calendar;

public class FallDetectionSensorListener implements SensorEventListener {
    public FallDetectionController fallDetectionController;

    /**
     * Times are in milliseconds: a fall stays active for 5 s, new jolts within 5 s are ignored,
     * stillness must last 8 s, and a new ground phase needs 1 s since the last one started.
     */
    public final double fallDetectionThreshold = 1700.0;
    public final long fallDetectionCooldown = 1000 * 5;
    public final long fallDetectionTimeout = 1000 * 5;

    public final double groundDetectionThreshold = 30.0;
    public final long groundDetectionCooldown = 1000 * 1;
    public final long groundDetectionTime = 1000 * 8;

    public boolean fallDetected = false;
    public long lastFallDetected = -1;
    public boolean groundDetected = false;
    public long lastGroundDetected = -1;

    /**
     * Time and vector of the last processed sample; -1 means no sample yet. reset() leaves both,
     * so after re-activation the first sample is compared with the last one before deactivation.
     */
    public long mLastTime = -1;

    public float[] lastVector;

    public FallDetectionSensorListener(FallDetectionController controller) {
        this.fallDetectionController = controller;
    }

    public void reset() {
        fallDetected = false;
        lastFallDetected = -1;
        groundDetected = false;
        lastGroundDetected = -1;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long timeInMillis = Calendar.getInstance().getTimeInMillis();

        if (mLastTime == -1) {
            mLastTime = timeInMillis;
            lastVector = event.values.clone();
            return;
        }

        long diff = timeInMillis - mLastTime;

        // Samples closer than 10 ms are skipped: mLastTime and lastVector keep the last processed
        // sample, so the change is divided by the time since that sample.
        if (diff >= 10) {
            mLastTime = timeInMillis;
            float powerX = lastVector[0] - event.values[0];
            float powerY = lastVector[1] - event.values[1];
            float powerZ = lastVector[2] - event.values[2];
            float[] vectorSubtraction = {powerX, powerY, powerZ };
            double power = Math.abs(Math.sqrt(vectorSubtraction[0] * vectorSubtraction[0] + vectorSubtraction[1] * vectorSubtraction[1] + vectorSubtraction[2] * vectorSubtraction[2]));
            // Example: a change of length 20 over 10 ms gives 20 / 0.01 = 2000, above the 1700
            // fall threshold; the same change over 20 ms gives 1000.
            double speed = power / (float) (diff / 1000.0f);
            lastVector = event.values.clone();

            if (speed > 1500.0) {
                Log.e("FallDetection", String.format( "FallDetection Speed: %f Diff: %d", speed, diff));
            }

            if (speed >= fallDetectionThreshold) {
                // lastFallDetected starts at -1, so the first jolt passes this check. While a fall
                // is active, further jolts within 5 s do not move its start time.
                if (timeInMillis - lastFallDetected >= fallDetectionCooldown) {
                    lastFallDetected = timeInMillis;
                    fallDetected = true;
                }
            }

            if (fallDetected) {
                // Five seconds after the jolt the fall state expires, and this sample skips the
                // ground checks. A ground phase that has already begun is not cleared here, so it
                // can still reach the 8 s alarm.
                if (timeInMillis - lastFallDetected >= fallDetectionTimeout) {
                    fallDetected = false;
                    lastFallDetected = -1;
                    return;
                }

                // A ground phase can begin only while a fall is active, and not within 1 s of the
                // previous ground start.
                if (lastGroundDetected == -1 || timeInMillis - lastGroundDetected >= groundDetectionCooldown) {
                    if (speed <= groundDetectionThreshold && groundDetected == false) {
                        groundDetected = true;
                        lastGroundDetected = timeInMillis;
                    }
                }
            }

            if (groundDetected) {
                // Any movement above 30 ends the ground phase. lastGroundDetected keeps its value,
                // so the next phase must wait out the 1 s cooldown.
                if (speed > groundDetectionThreshold) {
                    groundDetected = false;
                }
            }

            if (groundDetected && lastGroundDetected != -1) {
                // Example: with a jolt at 0 s and stillness from 1 s on, the alarm fires on the
                // first sample at or after 9 s, and then reset clears all four detection fields.
                if (timeInMillis - lastGroundDetected >= groundDetectionTime) {
                    fallDetectionController.fallDetectionAlarmWasTriggered();
                    reset();
                }
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
