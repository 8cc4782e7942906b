package com.gardevo.eva.interfaces;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.gardevo.eva.application.EVApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the device is turned between portrait and landscape, read from the
 * accelerometer, so screens locked to one orientation still learn how the device is held. The
 * orientation is given as Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. The sensor
 * is listened to only while there are listeners.
 */
public class SensorOrientationChangeNotifier implements SensorEventListener {

    public interface Listener {
        void onOrientationChange(int orientation);
    }

    private static SensorOrientationChangeNotifier instance;

    private final List<Listener> listeners = new ArrayList<>();
    private final SensorManager sensorManager;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    private SensorOrientationChangeNotifier(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized SensorOrientationChangeNotifier getInstance() {
        if (instance == null) {
            instance = new SensorOrientationChangeNotifier(EVApplication.mInstance);
        }
        return instance;
    }

    public synchronized void addListener(Listener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1 && sensorManager != null) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    public synchronized void remove(Listener listener) {
        if (listeners.remove(listener) && listeners.isEmpty() && sensorManager != null) {
            sensorManager.unregisterListener(this);
            orientation = Configuration.ORIENTATION_UNDEFINED;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = Math.abs(event.values[0]);
        float y = Math.abs(event.values[1]);
        // Lying flat, gravity falls on z and neither axis tells the orientation.
        if (x < SensorManager.GRAVITY_EARTH / 2 && y < SensorManager.GRAVITY_EARTH / 2) {
            return;
        }
        int newOrientation = y >= x ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        List<Listener> toNotify;
        synchronized (this) {
            if (newOrientation == orientation) {
                return;
            }
            orientation = newOrientation;
            toNotify = new ArrayList<>(listeners);
        }
        for (Listener listener : toNotify) {
            listener.onOrientationChange(newOrientation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
