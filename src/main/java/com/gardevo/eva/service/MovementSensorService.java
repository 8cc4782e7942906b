/*
 * Foreground service that confirms a heartbeat once the user is seen walking. initSensorListening
 * starts location listening in the application and registers for step events. It uses the platform
 * step detector when allowed, otherwise accelerometer readings fed to StepDetector. A qualifying
 * step calls confirmHeartbeatPrecess and then stopSensorListening, which unregisters every sensor
 * and stops the service.
 */
package com.gardevo.eva.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.utils.StepDetector;
import com.gardevo.eva.utils.StepListener;
import com.gardevo.eva.utils.WorkManagerUtils;

public class MovementSensorService extends Service implements SensorEventListener {

    /**
     * Null until initSensorListening runs; stopSensorListening does nothing while it is null.
     */
    public SensorManager sensorManager = null;

    /**
     * Set only on the accelerometer path. onSensorChanged uses it only for accelerometer events,
     * which arrive only after it has been set.
     */
    public StepDetector simpleStepDetector;

    /**
     * Counts platform step events since the last initSensorListening call.
     */
    public int lastStepCounter = 0;

    @Override
    public void onCreate() {
        String titleConfirm = getString(R.string.heartbeat_info_confirm_with_sensor);
        super.onCreate();
        try {
            // Any failure here is logged and the service stops, so it never runs without sensors.
            WorkManagerUtils.createNotificationChannel(this, "MovementSensorListener", titleConfirm, 0, null, Color.BLUE, Color.WHITE, null, null, null, null, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification id 6 keeps this notification separate from the one
                // LocationUpdateService posts with id 4.
                startForeground(6, (new NotificationCompat.Builder(this, "MovementSensorListener")).setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher_transparent)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentTitle(titleConfirm).setCategory(NotificationCompat.CATEGORY_SERVICE).build());
            }
            initSensorListening();
        }catch (Exception e){
            Log.e("MovementSensorService", "Sensor listening could not be started", e);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        if (intent == null || intent.getAction() == null || !intent.getAction().equals("START_SERVICE")) {
            // Any start without the START_SERVICE action removes the notification and stops the
            // service for this startId.
            stopForeground(true);
            stopSelfResult(startId);
        }
        return START_STICKY;
    }

    public final void initSensorListening() {
        sensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
        lastStepCounter = 0;
        // Location listening starts before the sensor manager check, so it starts even when no
        // sensor can be registered.
        EVApplication.mInstance.startLocationListening();
        if (sensorManager != null) {
            // without activity recognition permission, detect steps from the accelerometer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                initEVAStepSensor();
            } else {
                // This path runs on Android Q and later when the permission is granted, and on any
                // older version, where no runtime check is made.
                initAndroidStepSensor();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            this.lastStepCounter = this.lastStepCounter + 1;
            // Four platform step events are needed: counts 1 to 3 pass, and the fourth confirms
            // the heartbeat.
            if (this.lastStepCounter > 3) {
                EVApplication.mInstance.confirmHeartbeatPrecess();
                stopSensorListening();
            }
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // StepDetector receives raw x, y and z values with the event time in nanoseconds, and
            // calls the listener below for each step it finds.
            simpleStepDetector.updateAccel(
                    event.timestamp, event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void initAndroidStepSensor() {
        Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

        // If the device has no step detector, nothing is registered and no confirmation comes from
        // this path.
        if (stepSensor != null) {
            sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void initEVAStepSensor() {
        Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel != null) {
            simpleStepDetector = new StepDetector();
            simpleStepDetector.registerListener(new StepListener() {
                @Override
                public void step(long timeNs) {
                    // A single step found by StepDetector is enough, unlike the four events needed
                    // from the platform sensor.
                    EVApplication.mInstance.confirmHeartbeatPrecess();
                    stopSensorListening();
                }
            });

            sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSensorListening();
    }

    public final void stopSensorListening() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            // stopSelf runs only when a sensor manager exists, so if initSensorListening never
            // ran, this method does not stop the service.
            this.stopSelf();
        }
    }
}
