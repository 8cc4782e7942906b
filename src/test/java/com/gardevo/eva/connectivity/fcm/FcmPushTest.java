/*
 * Plays both sides of push messaging: the server stores alarms and addresses pushes to the
 * registered token, and deliver() hands each new push to the app's messaging service as FCM would.
 * Setup signs in and registers the token through onNewToken. It waits until the server's user
 * record holds the token, then keeps home's intent for the pop-up test. Tests read which
 * notification screen the app starts, what it shows and what it reports back. Those reports are
 * acknowledgements in received_pushes and processed rows in the local push table.
 */
package com.gardevo.eva.connectivity.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.gardevo.eva.activities.AlarmNotificationActivity_;
import com.gardevo.eva.activities.HomeActivity_;
import com.gardevo.eva.activities.MissedPersonNotificationActivity_;
import com.gardevo.eva.activities.SOSNotificationActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.Screen;
import com.gardevo.eva.host.SignIn;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrinix.evalarm.prod.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.PushArea;
import standin.server.StandInServer;
import standin.server.State;

/** Pushes through FCM: Google's part (the token, the delivery) is the host's; the rest is the app's. */
@RunWith(AppTestRunner.class)
public class FcmPushTest {
    static final String TOKEN = "fcm-token-1";
    private StandInServer server;
    private Activity login;
    private Intent home;
    /**
     * Push ids already handed to the app, so deliver() can be called repeatedly without sending
     * the same push twice.
     */
    private final Set<String> delivered = new HashSet<>();

    @Before
    public void signIn() throws Exception {
        server = Host.startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        login = SignIn.as("demo", "user@example.com", "secret");
        Host.runRequestedSyncs();
        // A fresh service instance receives the token; the wait below polls the server's user
        // record until its _push_id matches.
        Robolectric.setupService(EVAFirebaseMessagingService.class).onNewToken(TOKEN);
        JsonObject user = server.state().find("users", "usr-user");
        assertTrue("token registered", Host.waitFor(() -> user.has("_push_id") && TOKEN.equals(user.get("_push_id").getAsString()), 10000));
        // Drains every activity started during sign-in and keeps the last home intent, so the
        // queue is empty before tests look for notification screens.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent().getClassName().equals(HomeActivity_.class.getName())) home = i;
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The server stores an alarm raised by the administrator and pushes it to everyone. */
    public static JsonObject raise(StandInServer server, String type, String message) {
        // The message is placed into the JSON text as is; the record starts with status 1 and
        // empty status, info and attachment lists.
        JsonObject a = server.state().add("alarms", JsonParser.parseString("{\"alarm_type\":\"" + type
                + "\",\"alarm_category\":\"alarm\",\"title\":\"\",\"message\":\"" + message + "\",\"current_status\":1,"
                + "\"initiator\":\"usr-admin\",\"underway\":false,\"statuses\":[],\"info_items\":[],\"attachments\":[]}").getAsJsonObject());
        // The NEW change, made by the administrator, produces the entries deliver() later finds in
        // pushes.
        PushArea.alarmChanged(server.state(), "alarms", a, PushArea.NEW, "usr-admin");
        return a;
    }

    /** Google's part: each push the server addressed to this device's token reaches the app's messaging service. */
    private void deliver() {
        EVAFirebaseMessagingService service = Robolectric.setupService(EVAFirebaseMessagingService.class);
        for (JsonObject p : server.state().all("pushes")) {
            String id = p.get("push_id").getAsString();
            // Skips pushes with no FCM token, pushes for another token and pushes already
            // delivered; the add both checks the id and records it.
            if (!p.has("_fcm") || !TOKEN.equals(p.get("_fcm").getAsString()) || !delivered.add(id)) continue;
            RemoteMessage.Builder m = new RemoteMessage.Builder("demo@fcm.googleapis.com").setMessageId(id);
            // Every field of the push's view becomes a string data entry, since RemoteMessage
            // carries data only as string pairs.
            State.view(p).entrySet().forEach(e -> m.addData(e.getKey(), e.getValue().getAsString()));
            service.onMessageReceived(m.build());
        }
    }

    /** The next notification screen the app starts within millis, or null. */
    public static Intent nextScreen(long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        Host.waitFor(() -> {
            // Draining stops once one notification screen is found, so later started activities
            // stay queued for the next call; non-matching ones before it are discarded.
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(app).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().contains("Notification")) found[0] = i;
            }
            // The one-element array carries the result out of the lambda, which can only capture
            // effectively final locals.
            return found[0] != null;
        }, millis);
        return found[0];
    }

    /** The notification screen the app starts next, set up as Android would start it. */
    public static Activity screen(Class<? extends Activity> type) throws Exception {
        Intent intent = nextScreen(30000);
        // When no screen started, null is compared with the expected class name, so the failure
        // names the screen that was awaited.
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        Host.waitFor(() -> false, 1000);
        return a;
    }

    public static boolean acknowledged(StandInServer server, String key, String value) {
        // True as soon as any received_pushes record has the given field equal to value.
        for (JsonObject r : server.state().all("received_pushes")) if (value.equals(r.get(key).getAsString())) return true;
        return false;
    }

    /** The latest push of this alarm to the signed-in user. */
    public static JsonObject pushOf(StandInServer server, JsonObject alarm) {
        JsonObject last = null;
        for (JsonObject p : server.state().all("pushes")) {
            // Keeps overwriting, so the result is the last matching push in server order, or null
            // when usr-user has none for this alarm; ids compare as JSON elements.
            if (alarm.get("id").equals(p.get("alarm_id")) && "usr-user".equals(p.get("_to").getAsString())) last = p;
        }
        return last;
    }

    @Test
    public void anAlarmPushShowsTheAlarmAndIsAcknowledged() throws Exception {
        JsonObject alarm = raise(server, "1000000000", "Rauch in Halle A");
        deliver();
        List<String> texts = Screen.texts(screen(AlarmNotificationActivity_.class));
        assertTrue(texts.toString(), texts.contains("Rauch in Halle A"));
        assertTrue(texts.toString(), texts.contains(login.getString(R.string.alarm_state_new)));
        String atomicId = pushOf(server, alarm).get("atomic_id").getAsString();
        // The acknowledgement is matched by atomic_id, taken from the latest push of this alarm to
        // the user.
        assertTrue(Host.waitFor(() -> acknowledged(server, "atomic_id", atomicId), 10000));
    }

    @Test
    public void sosAndMissedPersonPushesOpenTheirScreensAndTheMissedUserIsSafe() throws Exception {
        raise(server, "9000000000", "Sturz im Lager");
        deliver();
        assertTrue(Screen.texts(screen(SOSNotificationActivity_.class)).contains(login.getString(R.string.notification_new_sos_alarm)));

        JsonObject evacuation = raise(server, "8000000000", "Räumen");
        deliver();
        screen(AlarmNotificationActivity_.class);
        // Reporting usr-user as missing from this alarm adds the push that opens the missed-person
        // screen found below.
        PushArea.missedPersons(server.state(), evacuation, List.of("usr-user"), "usr-admin");
        deliver();
        ActivityController<MissedPersonNotificationActivity_> controller = Robolectric.buildActivity(MissedPersonNotificationActivity_.class, nextScreen(30000)).setup();
        // turning the device recreates the screen, which stays open
        Activity turned = controller.get();
        // Recreating simulates a configuration change; the old instance must not be finishing, and
        // the new one must still show the yes_danger choice.
        controller.recreate();
        assertFalse(turned.isFinishing());
        Activity missed = controller.get();
        assertTrue(missed.findViewById(R.id.yes_danger).isShown());
        // "I am safe" while the server holds no evacuation for the alarm: the error shows on the screen, which stays
        String id = evacuation.get("id").getAsString();
        server.state().update("alarms", id, a -> a.addProperty("alarm_type", "1000000000"));
        missed.findViewById(R.id.no_fine).performClick();
        // The safe button asks for confirmation first; the positive button of the latest dialog
        // sends the report.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> "ERROR".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(missed.isFinishing());
        // then the server holds the user as self-evacuated (status 2), and the screen closes
        server.state().update("alarms", id, a -> a.addProperty("alarm_type", "8000000000"));
        missed.findViewById(R.id.no_fine).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Status 2 in the server's evacuation record for this alarm confirms the report arrived;
        // only then is the screen expected to close.
        assertTrue(Host.waitFor(() -> String.valueOf(server.state().find("evacuations", id)).contains("\"status\":2"), 10000));
        assertTrue(Host.waitFor(missed::isFinishing, 10000));
    }

    @Test
    public void ownEndPushAndUnknownAlarmShowNothing() throws Exception {
        JsonObject own = raise(server, "1000000000", "Eigener Alarm");
        deliver();
        screen(AlarmNotificationActivity_.class);
        // The end change is made by usr-user, the signed-in user, so the push it produces concerns
        // the user's own action.
        PushArea.alarmChanged(server.state(), "alarms", own, PushArea.ENDED, "usr-user");
        String goneId = raise(server, "1000000000", "Gleich weg").get("id").getAsString();
        // Deleting the alarm after its push was queued means the app receives a push whose alarm
        // the server no longer has.
        server.state().delete("alarms", goneId);
        deliver();
        String endId = pushOf(server, own).get("atomic_id").getAsString();
        // Both conditions must hold within thirty seconds: the end push is acknowledged, and the
        // deleted alarm's push is marked shown locally.
        assertTrue(Host.waitFor(() -> acknowledged(server, "atomic_id", endId) && processed(goneId), 30000));
        // Three seconds with no notification screen confirms that neither push opened one.
        assertNull(nextScreen(3000));
    }

    @Test
    public void aPushWhileTheAppIsOpenShowsThePopUp() throws Exception {
        // Home is built from the intent kept in setup, so the app is open when the push arrives.
        FragmentActivity open = Robolectric.buildActivity(HomeActivity_.class, home).setup().get();
        raise(server, "1000000000", "Gas im Labor");
        deliver();
        assertTrue("popup", Host.waitFor(() -> open.getSupportFragmentManager().findFragmentByTag("push") != null, 30000));
        DialogFragment popup = (DialogFragment) open.getSupportFragmentManager().findFragmentByTag("push");
        assertTrue(Host.waitFor(() -> Screen.texts(popup.getDialog().getWindow().getDecorView()).contains("Gas im Labor"), 10000));
        // A zero wait checks the queue as it stands: the push showed only in the app and started
        // no notification screen.
        assertNull(nextScreen(0));
    }

    /** The app's own handling of a push whose alarm the server doesn't have: marked done, nothing shown. */
    private static boolean processed(String alarmId) {
        try {
            // Counts local push rows for the alarm that have a shown time; a checked SQLException
            // becomes an AssertionError so the method can serve as a waitFor condition.
            return EVApplication.mInstance.getDatabaseHelper().getDao(DbPushNotification.class).queryBuilder()
                    .where().eq(DbPushNotification.CN_ALARM_ID, alarmId).and().isNotNull(DbPushNotification.CN_SHOWED_AT).countOf() > 0;
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }
}
