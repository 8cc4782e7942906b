/*
 * Between start and stop it listens to the default light sensor: a reading of 45 lux or less turns
 * the torch on, 450 or more turns it off, and readings in between leave it as it is, so light near
 * one limit doesn't switch it back and forth.
 */
package com.gardevo.eva.scan.client;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.gardevo.eva.scan.camera.CameraXManager;
import com.gardevo.eva.utils.LogWrapper;

/**
 * Switches the torch on while the light sensor reads a dark room and off again once it is bright,
 * so codes stay readable. Without a light sensor it does nothing.
 */
public final class AmbientLightManager implements SensorEventListener {

    private static final String TAG = "AmbientLightManager";
    private static final float TOO_DARK_LUX = 45.0f;
    private static final float BRIGHT_ENOUGH_LUX = 450.0f;

    private final Activity activity;
    private CameraXManager cameraManager;
    private Sensor lightSensor;

    public AmbientLightManager(Activity activity) {
        this.activity = activity;
    }

    public void start(CameraXManager cameraManager) {
        // Kept so readings reach the camera; stop sets it to null so a reading that still arrives
        // afterwards is ignored.
        this.cameraManager = cameraManager;
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        // lightSensor is only set when a sensor manager was found, so the manager is not null
        // here.
        if (lightSensor != null) {
            SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            lightSensor = null;
        }
        cameraManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float lux = event.values[0];
        // For example 120 lux returns here, 30 lux calls setTorch(true) and 600 lux
        // setTorch(false); exactly 45 counts as dark and exactly 450 as bright.
        if (cameraManager == null || (lux > TOO_DARK_LUX && lux < BRIGHT_ENOUGH_LUX)) {
            return;
        }
        try {
            cameraManager.setTorch(lux <= TOO_DARK_LUX);
        } catch (Throwable t) {
            // The camera may not be bound yet.
            LogWrapper.w(TAG, "setTorch " + t);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
