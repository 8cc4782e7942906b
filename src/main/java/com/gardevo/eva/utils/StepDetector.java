package com.gardevo.eva.utils;

/**
 * Finds steps in accelerometer samples. Gravity is followed by a slow low-pass filter; the
 * acceleration along it, lightly smoothed, rises through a threshold once per step. Rises closer
 * together than STEP_DELAY_NS are taken as one step. The filters go by the samples' times, so any
 * sensor rate works.
 */
public class StepDetector {

    private static final float GRAVITY_TIME_CONSTANT_S = 1.0f;
    private static final float SMOOTHING_TIME_CONSTANT_S = 0.05f;
    private static final float STEP_THRESHOLD = 2.0f;
    private static final long STEP_DELAY_NS = 300000000L;

    private final float[] gravity = new float[3];
    private float estimate = 0;
    private long lastTimeNs = -1;
    private long lastStepTimeNs = -STEP_DELAY_NS - 1;
    private StepListener listener;

    public void registerListener(StepListener listener) {
        this.listener = listener;
    }

    /**
     * One accelerometer sample (m/s²) taken at timeNs.
     */
    public void updateAccel(long timeNs, float x, float y, float z) {
        float[] accel = {x, y, z};
        if (lastTimeNs < 0) {
            System.arraycopy(accel, 0, gravity, 0, 3);
            lastTimeNs = timeNs;
            return;
        }
        float dt = (timeNs - lastTimeNs) / 1e9f;
        if (dt <= 0) {
            return;
        }
        lastTimeNs = timeNs;

        float alpha = dt / (GRAVITY_TIME_CONSTANT_S + dt);
        for (int i = 0; i < 3; i++) {
            gravity[i] += alpha * (accel[i] - gravity[i]);
        }
        float g = SensorFilter.norm(gravity);
        if (g == 0) {
            return;
        }
        float[] down = {gravity[0] / g, gravity[1] / g, gravity[2] / g};
        float vertical = SensorFilter.dot(down, accel) - g;

        float previous = estimate;
        estimate += dt / (SMOOTHING_TIME_CONSTANT_S + dt) * (vertical - estimate);
        if (previous <= STEP_THRESHOLD && estimate > STEP_THRESHOLD && timeNs - lastStepTimeNs > STEP_DELAY_NS) {
            lastStepTimeNs = timeNs;
            if (listener != null) {
                listener.step(timeNs);
            }
        }
    }
}
