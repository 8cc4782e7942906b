/*
 * Tests the dead man's switch through its timer screen, its confirmation by tapping or by walking,
 * and its lapse, with the server's clock and the device's clock moved forward together. Before
 * each test the user signs in, an accelerometer is added to the device, and the timer screen opens
 * from the home screen's heart button. start creates a timer and returns the server's record;
 * confirmations reads that record's count back. started and next take intents the app has started,
 * and accelerate feeds the accelerometer a reading. The server is stopped after each test.
 */
package com.gardevo.eva.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.SignIn;
import com.gardevo.eva.service.MovementSensorService;
import com.google.gson.JsonObject;
import com.telrinix.evalarm.prod.R;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import standin.server.StandInServer;
import standin.server.State;

/**
 * The dead man's switch: a timer on the server that the user confirms (by tapping or walking)
 * and that raises an alarm when it lapses. WorkManager reads the device's clock, so its delayed
 * work runs when the test lets time pass.
 */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "androidx.work")
public class HeartbeatTest {

    private StandInServer server;
    private Application app;
    private Sensor accelerometer;
    private HeartbeatTimerActivity_ timer;

    @Before
    public void openTheTimer() throws Exception {
        server = Host.startServer();
        app = RuntimeEnvironment.getApplication();
        // The lapse test looks up a posted notification, which needs this permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Added before the timer starts so the movement service can find the sensor when it
        // registers.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
        // Sign-in starts the home screen; its intent is taken from the activity returned by
        // SignIn.as.
        Intent next = shadowOf(SignIn.as("demo", "user@example.com", "secret")).getNextStartedActivity();
        Host.runRequestedSyncs();
        HomeActivity_ home = Robolectric.buildActivity(HomeActivity_.class, next).setup().get();
        Host.runRequestedSyncs();
        View heart = home.findViewById(R.id.sync);
        // The sync view turns into the dead man's switch button only after syncing; waiting for
        // its click listener and content description ensures the tap below reaches the switch.
        assertTrue(Host.waitFor(() -> heart.hasOnClickListeners()
                && app.getString(R.string.accessibility_dead_mans_switch).equals(heart.getContentDescription()), 10000));
        heart.performClick();
        // The started intent for the timer screen is found among the app's started activities and
        // used to build that screen.
        timer = Robolectric.buildActivity(HeartbeatTimerActivity_.class, started(HeartbeatTimerActivity_.class.getName(), false)).setup().get();
        assertTrue(Host.waitFor(() -> timer.startBtn.getVisibility() == View.VISIBLE, 10000));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startConfirmStop() throws Exception {
        JsonObject heartbeat = start();
        assertEquals("usr-user", heartbeat.get("_user").getAsString());
        // 300 is the interval in seconds that the new timer is created with.
        assertEquals(300, heartbeat.get("heartbeat_interval").getAsInt());

        timer.confirmBtn.performClick();
        // One tap gives exactly one confirmation on the server.
        assertTrue(Host.waitFor(() -> confirmations(heartbeat) == 1, 10000));

        timer.stopBtn.performClick();
        // Stopping deletes the timer on the server, and the screen offers start again.
        assertTrue(Host.waitFor(() -> server.state().all("heartbeats").isEmpty(), 10000));
        assertTrue(Host.waitFor(() -> timer.startBtn.getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void walkingConfirms() throws Exception {
        // Checked before starting, so the timer starts the movement sensor service.
        timer.checkSensor.setChecked(true);
        JsonObject heartbeat = start();
        // the timer's first step starts the movement sensor service, which Android then runs
        Intent service = started(MovementSensorService.class.getName(), true);
        // Robolectric doesn't run services itself, so the test creates the service and delivers
        // its start command.
        Robolectric.buildService(MovementSensorService.class, service).create().startCommand(0, 1);

        // Readings are 20 ms apart (50 per second); ns is raised before each use, so the first
        // timestamp is 1.02 s.
        long ns = 1_000_000_000L;
        // A steady 9.81 on z, about gravity alone, for 100 readings, which is 2 s of standing: no
        // confirmation may follow.
        for (int sample = 0; sample < 100; sample++) accelerate(ns += 20_000_000L, 9.81f); // two seconds standing
        Host.waitFor(() -> false, 1000);
        assertEquals(0, confirmations(heartbeat));
        // sample % 25 < 5 makes 5 readings of 15 in every 25, a 100 ms spike each half second, so
        // 4 spikes in 2 s.
        for (int sample = 0; sample < 100; sample++) accelerate(ns += 20_000_000L, sample % 25 < 5 ? 15f : 9.81f); // walking
        assertTrue(Host.waitFor(() -> confirmations(heartbeat) == 1, 10000));
    }

    @Test
    public void lapsedTimerRaisesAnAlarmThatIsStopped() throws Exception {
        JsonObject heartbeat = start();
        // time passes (for the device and the server alike) until the timer's last step opens the screen
        Intent alert = null;
        // At most 600 simulated seconds, twice the 300 s interval. Each step moves the server
        // clock and the main looper by one second.
        for (int second = 0; alert == null && second < 600; second++) {
            State.passTime(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The short sleep gives background threads a chance to run before started activities
            // are drained.
            Thread.sleep(5);
            for (Intent i = next(false); i != null; i = next(false)) {
                // The intent with level 3 is the lapse alert; intents without a level count as 0
                // and are skipped.
                if (i.getIntExtra("level", 0) == 3) alert = i;
            }
        }
        assertNotNull(alert);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(alert.getIntExtra("heartbeatID", 0));
        assertNotNull(shown);
        ActivityController<HeartbeatTimerActivity_> screen = Robolectric.buildActivity(HeartbeatTimerActivity_.class, alert).setup();
        HeartbeatTimerActivity_ lapsed = screen.get();
        assertTrue(Host.waitFor(() -> lapsed.alarmStopBtn.getVisibility() == View.VISIBLE, 10000));
        // leaving the screen and coming back raises no second SOS of the app's own
        screen.pause().resume();
        Host.waitFor(() -> false, 1000);
        // the device's clock lags the server's: by now the server has raised the lapsed timer's alarm
        Host.runRequestedSyncs();
        // Exactly one alarm of that type exists on the server.
        assertEquals(1, server.state().all("alarms").stream().filter(a -> "9000000000".equals(a.get("alarm_type").getAsString())).count());
        // The server records the raised alarm's id on the timer as _alarm, and sync must have
        // stored that alarm in the app's database.
        String alarmId = server.state().find("heartbeats", heartbeat.get("id").getAsString()).get("_alarm").getAsString();
        List<DbAlarm> seen = com.gardevo.eva.application.EVApplication.mInstance.getDatabaseHelper()
                .getDao(DbAlarm.class).queryForEq("id", alarmId);
        assertEquals(1, seen.size());

        lapsed.alarmStopBtn.performClick();
        // Stopping sets the alarm's status to 4 and removes the timer.
        assertTrue(Host.waitFor(() -> server.state().find("alarms", alarmId).get("current_status").getAsInt() == 4
                && server.state().all("heartbeats").isEmpty(), 10000));
    }

    /** Starts a timer from the screen; returns it as the server holds it. */
    private JsonObject start() throws InterruptedException {
        timer.startBtn.performClick();
        // Starting first shows a hint dialog; only its positive button actually starts the timer.
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.heartbeat_start_hint), String.valueOf(shadowOf(hint).getMessage()));
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 15 s, since starting goes through the server. Exactly one timer must exist, so
        // index 0 is it.
        assertTrue(Host.waitFor(() -> timer.stopBtn.getVisibility() == View.VISIBLE, 15000));
        assertEquals(1, server.state().all("heartbeats").size());
        return server.state().all("heartbeats").get(0);
    }

    private int confirmations(JsonObject heartbeat) {
        // Reads the count fresh from the server each call, so it works inside waitFor.
        return server.state().find("heartbeats", heartbeat.get("id").getAsString()).get("_confirmations").getAsInt();
    }

    private void accelerate(long timeNs, float z) {
        // Only the z axis varies; x and y stay 0.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, z}).setTimestamp(timeNs).build());
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /** The next activity (or service) of that class the app started. */
    private Intent started(String name, boolean service) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        assertTrue(Host.waitFor(() -> {
            // Intents of other classes are consumed while searching and are not available to later
            // calls.
            for (Intent i = next(service); i != null; i = next(service)) {
                if (i.getComponent() != null && name.equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000));
        return found[0];
    }

    private Intent next(boolean service) {
        // Services and activities are kept in separate queues, so the flag picks which one to
        // drain.
        return service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
    }
}
