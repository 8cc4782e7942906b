/*
 * Connects the accelerometer to a FallDetectionSensorListener and turns a detected fall into an
 * SOS alarm. setActivated(true) clears the listener's state and registers it at game-rate
 * delivery, setActivated(false) unregisters it, and the listener calls
 * fallDetectionAlarmWasTriggered once its checks succeed.
 */
package com.gardevo.eva.controllers;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.events.Event;

public class FallDetectionController {
    public SensorManager sensorManager;
    public Sensor sensor;
    public FallDetectionSensorListener listener;

    public FallDetectionController(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.listener = new FallDetectionSensorListener(this);
    }

    public void setActivated(boolean activate) {
        if (activate) {
            // The reset comes first, so a half-finished detection from an earlier activation
            // cannot carry over.
            listener.reset();
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            sensorManager.unregisterListener(listener, sensor);
        }
    }

    public void fallDetectionAlarmWasTriggered() {
        EVApplication.mInstance.setHeartbeatRunning(false);
        EVApplication.mInstance.createAlarmFromFallDetection();
        EVApplication.mInstance.closeAllOpenHeartbeatAlarms();
        EVApplication.mInstance.getEventBus().post(new Event.HeartbeatFallDetectionSOSCreated());
    }
}
