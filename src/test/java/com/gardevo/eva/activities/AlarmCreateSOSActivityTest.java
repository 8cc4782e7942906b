/*
 * Robolectric tests of the SOS screen, reached three ways. The first is the wizard with the SOS
 * type. The second is an information alarm the server refuses after the user's role loses create
 * rights. The third is a yes answer on the missed-person screen opened by a push. Each test gets
 * its own StandInServer, started before and stopped after. Each path ends in send, which raises
 * the SOS and checks that the server holds an alarm of type 9000000000 carrying the chosen preset
 * as its message. wizard and started build activities from the intents the previous screen
 * started.
 */
package com.gardevo.eva.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.eva.connectivity.fcm.EVAFirebaseMessagingService;
import com.gardevo.eva.connectivity.fcm.FcmPushTest;
import com.gardevo.eva.fragments.HomeTest;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.telrinix.evalarm.prod.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.PushArea;
import standin.server.StandInServer;
import standin.server.State;

/** The SOS screen, from each place that opens it: the wizard, a forbidden alarm, a missed-person push. */
@RunWith(AppTestRunner.class)
public class AlarmCreateSOSActivityTest {

    /**
     * A new server for each test, set in startServer.
     */
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The wizard from home with the type of this name chosen. */
    private static AlarmCreateActivity wizard(Activity home, String type) throws Exception {
        home.findViewById(R.id.btn_alarm).performClick();
        // The home screen's click only records the started intent; building the activity from that
        // intent is what runs the wizard.
        AlarmCreateActivity wizard = Robolectric.buildActivity(AlarmCreateActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // the pager's pages are added once the wizard has loaded its data
        assertTrue(Host.waitFor(() -> wizard.findViewById(R.id.type_grid) != null
                && ((AdapterView<?>) wizard.findViewById(R.id.type_grid)).getChildCount() > 0, 5000));
        AdapterView<?> grid = wizard.findViewById(R.id.type_grid);
        // Clicks every cell whose label matches, not just the first.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.type_name)).getText().toString().equals(type)) grid.performItemClick(grid.getChildAt(i), i, i);
        }
        Host.idle();
        return wizard;
    }

    /** The next screen of this class the app starts, set up as Android would start it. */
    private <T extends Activity> T started(Class<T> type) throws Exception {
        // A one-element array, since the lambda can only write to an effectively final variable.
        Intent[] found = new Intent[1];
        Host.waitFor(() -> {
            // Pulls intents off the application's started-activity queue, discarding those for
            // other classes, until one for the wanted class turns up. Each try consumes what it
            // reads, so skipped intents are gone for later calls.
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(app).getNextStartedActivity()) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        }, 30000);
        // The wait's own result is ignored; this assertion reports a timeout and names the class.
        assertNotNull(type.getSimpleName(), found[0]);
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Picks the first preset message, holds the SOS button; returns the preset and the alarm the server got. */
    private Object[] send(AlarmCreateSOSActivity sos) throws Exception {
        ListView presets = sos.findViewById(R.id.list);
        presets.performItemClick(presets.getChildAt(0), 0, 0);
        // The preset's text is read from the list row itself, so the check below compares what the
        // user saw with what the server stored, ignoring surrounding spaces.
        String preset = ((TextView) presets.getChildAt(0)).getText().toString();
        sos.findViewById(R.id.send_sos).performLongClick();
        String sent = sos.getString(R.string.sos_sended_msg);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && sent.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000));
        // Runs the syncs the app asked for before the server's alarms are searched.
        Host.runRequestedSyncs();
        JsonObject alarm = server.state().all("alarms").stream().filter(a -> "9000000000".equals(a.get("alarm_type").getAsString())).findFirst().orElse(null);
        assertNotNull(alarm);
        assertEquals(preset.trim(), alarm.get("message").getAsString().trim());
        // Returned as preset and alarm, in that order; callers take index 1 and cast it.
        return new Object[]{preset, alarm};
    }

    @Test
    public void theWizardHandsAnSosToTheScreenWhichSendsItsMessageAndPlace() throws Exception {
        AlarmCreateActivity wizard = wizard(HomeTest.home("user@example.com"), "SOS");
        wizard.findViewById(R.id.button_bar_forward).performClick();
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(AlarmCreateSOSActivity.class.getName(), next.getComponent().getClassName());

        AlarmCreateSOSActivity sos = Robolectric.buildActivity(AlarmCreateSOSActivity.class, next).setup().get();
        // Turns on the location switch. Page 1 of the screen's pager then takes the place text,
        // which becomes the first info item's answer.
        sos.findViewById(R.id.switch_location).performClick();
        Host.idle();
        ((EditText) sos.mPagerAdapter.getItem(1).getView().findViewById(R.id.msg)).setText("Stairwell B");
        // a short press only hints; the long press sends
        sos.findViewById(R.id.send_sos).performClick();
        // Checked on the server right away; the long press inside send is what produces the alarm.
        assertTrue(server.state().all("alarms").stream().noneMatch(a -> "9000000000".equals(a.get("alarm_type").getAsString())));

        JsonObject alarm = (JsonObject) send(sos)[1];
        assertEquals("Stairwell B", alarm.getAsJsonArray("info_items").get(0).getAsJsonObject().getAsJsonArray("answers").get(0).getAsJsonObject().get("answer").getAsString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Confirming the sent dialog closes the SOS screen and the wizard behind it.
        assertTrue(sos.isFinishing() && wizard.isFinishing());
    }

    @Test
    public void anAlarmTheServerForbidsOpensTheSosScreen() throws Exception {
        Activity home = HomeTest.home("user@example.com");
        // the user's role loses the right to raise information alarms; the app does not know yet
        server.state().update("rbac_records", "rbac-9", r -> r.addProperty("create", false));
        // The wizard still offers Information; the forward button then goes through the type page,
        // the message page and the long press on the summary.
        AlarmCreateActivity wizard = wizard(home, "Information");
        wizard.findViewById(R.id.button_bar_forward).performClick();
        Host.idle();
        ((EditText) wizard.mPagerAdapter.getItem(1).getView().findViewById(R.id.message_text)).setText("Canteen closed today");
        wizard.findViewById(R.id.button_bar_forward).performClick();
        Host.idle();
        wizard.findViewById(R.id.button_bar_forward).performLongClick();
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(wizard::isFinishing, 5000));
        Host.runRequestedSyncs();

        // The refused alarm makes the app start the SOS screen by itself; the test finds it among
        // the application's started activities.
        send(started(AlarmCreateSOSActivity.class));
        // The server holds no information alarm other than those whose ids start with alm-, so the
        // refused alarm is not there.
        assertTrue(server.state().all("alarms").stream().noneMatch(a -> "2000000000".equals(a.get("alarm_type").getAsString()) && !a.get("id").getAsString().startsWith("alm-")));
    }

    @Test
    public void aMissedPersonStillInDangerSendsAnSos() throws Exception {
        HomeTest.home("user@example.com");
        // A new token makes the app register its device; the wait below checks that the user
        // record gains a _push_id.
        Robolectric.setupService(EVAFirebaseMessagingService.class).onNewToken("fcm-token-1");
        JsonObject user = server.state().find("users", "usr-user");
        assertTrue(Host.waitFor(() -> user.has("_push_id"), 10000));
        // Has the server create missed-person pushes for a raised alarm of type 8000000000, with
        // usr-user in the list.
        PushArea.missedPersons(server.state(), FcmPushTest.raise(server, "8000000000", "Räumen"), List.of("usr-user"), "usr-admin");
        // Google's part: the server's pushes for this device reach the app's messaging service
        EVAFirebaseMessagingService service = Robolectric.setupService(EVAFirebaseMessagingService.class);
        for (JsonObject p : server.state().all("pushes")) {
            // Only pushes addressed to this test's token are delivered. Each one becomes a
            // RemoteMessage whose data is the push's fields from State.view.
            if (!p.has("_fcm") || !"fcm-token-1".equals(p.get("_fcm").getAsString())) continue;
            RemoteMessage.Builder m = new RemoteMessage.Builder("demo@fcm.googleapis.com").setMessageId(p.get("push_id").getAsString());
            State.view(p).entrySet().forEach(e -> m.addData(e.getKey(), e.getValue().getAsString()));
            service.onMessageReceived(m.build());
        }

        MissedPersonNotificationActivity_ missed = started(MissedPersonNotificationActivity_.class);
        // Answering yes to still being in danger opens the SOS screen.
        missed.findViewById(R.id.yes_danger).performClick();
        Intent next = shadowOf(missed).getNextStartedActivity();
        assertEquals(AlarmCreateSOSActivity.class.getName(), next.getComponent().getClassName());
        send(Robolectric.buildActivity(AlarmCreateSOSActivity.class, next).setup().get());
    }
}
