/*
 * Drives the two ways the app raises an alarm of type 9000000000 without a screen in front:
 * broadcasts of the device key going down and up, and accelerometer readings fed to the listener
 * that fall detection registers. Each test signs in through HomeTest.home and produces its input
 * with real sleeps, because the app times it by the wall clock. It then waits and runs requested
 * syncs before reading the server's alarms. Fine location permission is granted before each test
 * so that the key press can carry a position.
 */
package com.gardevo.eva.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.gardevo.eva.fragments.HomeTest;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.google.gson.JsonObject;
import com.telrinix.evalarm.prod.R;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import standin.server.StandInServer;

/** SOS alarms the app raises with no screen: the device's SOS key and fall detection. */
@RunWith(AppTestRunner.class)
public class SosInBackgroundTest {

    private StandInServer server;
    /**
     * Fetched once per test instance; the broadcasts and the system services below all go through
     * it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<JsonObject> sosAlarms() {
        // Filters the server's alarms by type on every call, so each count reflects only what has
        // been synced so far.
        return server.state().all("alarms").stream().filter(a -> "9000000000".equals(a.get("alarm_type").getAsString())).collect(Collectors.toList());
    }

    /** The device's SOS key: pressed, held (the receiver reads the wall clock), released. */
    private void press(long heldMillis) throws Exception {
        app.sendBroadcast(new Intent("android.intent.action.sos.down"));
        // Lets the down broadcast be handled before the hold starts, so the measured hold stays
        // close to heldMillis.
        Host.idle();
        Thread.sleep(heldMillis);
        app.sendBroadcast(new Intent("android.intent.action.sos.up"));
        // The condition never holds, so this is a plain four-second pause for the app's background
        // work before the syncs run.
        Host.waitFor(() -> false, 4000);
        Host.runRequestedSyncs();
    }

    @Test
    public void holdingTheKeyRaisesAnSosWithThePositionAndAShortPressDoesNot() throws Exception {
        HomeTest.home("user@example.com");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2082);
        fix.setLongitude(16.3738);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is simulated before any press so the alarm can take it as its position; the
        // assertions below compare its coordinates within 1e-6.
        shadowOf(lm).simulateLocation(fix);

        // A 500 ms hold raises nothing, while the 2000 ms hold below raises one alarm, so the
        // app's threshold lies between the two.
        press(500);
        assertEquals(0, sosAlarms().size());

        press(2000);
        assertEquals(1, sosAlarms().size());
        JsonObject sos = sosAlarms().get(0);
        assertEquals("SOS Knopf", sos.get("message").getAsString());
        assertEquals("usr-user", sos.get("initiator").getAsString());
        assertEquals(48.2082, sos.getAsJsonObject("coordinates").get("latitude").getAsDouble(), 1e-6);
        assertEquals(16.3738, sos.getAsJsonObject("coordinates").get("longitude").getAsDouble(), 1e-6);

        // a second release with no press raises nothing
        app.sendBroadcast(new Intent("android.intent.action.sos.up"));
        Host.waitFor(() -> false, 4000);
        Host.runRequestedSyncs();
        assertEquals(1, sosAlarms().size());
    }

    @Test
    public void aFallFollowedByStillnessRaisesAnSos() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before home is brought up, so it already exists whenever the
        // app looks it up.
        shadowOf(sensors).addSensor(accelerometer);
        HomeTest.home("user@example.com");
        // as the heartbeat timer turns it on when it starts with fall detection checked
        EVApplication.mInstance.setFallDetectionUsage(true);
        // Exactly one listener shows that turning fall detection on registered with the sensor
        // manager; every event below goes to it.
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // upright, a hard knock, then lying still for more than eight seconds (the listener reads the wall clock)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.8f, 0f}).build());
        Thread.sleep(20);
        // The knock's magnitude is about sqrt(30² + 25² + 20²) = sqrt(1925) ≈ 43.9 m/s², roughly
        // 4.5 times the 9.8 of the upright reading before it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, -25f, 20f}).build());
        // Eleven readings one second apart give about eleven seconds of lying flat at about 9.8
        // m/s², past the eight seconds named above.
        for (int i = 0; i < 11; i++) {
            Thread.sleep(1000);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0.1f, 9.8f}).build());
        }
        Host.waitFor(() -> false, 1000);
        Host.runRequestedSyncs();

        // Exactly one alarm carrying the fall message, not the key's message, shows the fall path
        // raised it once.
        assertEquals(1, sosAlarms().size());
        assertEquals(app.getString(R.string.sos_message_fall_detected), sosAlarms().get(0).get("message").getAsString());
    }
}
