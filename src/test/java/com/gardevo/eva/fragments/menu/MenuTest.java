/*
 * Robolectric tests of the side menu's entries. Each test begins with a fresh sign-in against a
 * local server on the app's configured port, opens one entry and drives its Compose screen through
 * ComposeTree. It then checks the server's stored user record, the local database, dialogs or the
 * intents started. Results that depend on background work are polled with Host.waitFor under a
 * timeout, never read just once.
 */
package com.gardevo.eva.fragments.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gardevo.eva.activities.MenuActivity;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.connectivity.fcm.EVAFirebaseMessagingService;
import com.gardevo.eva.database.model.DbUserNotificationSettings;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** The side menu's entries as a signed-in employee opens them from the home screen. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class MenuTest {

    /**
     * A new server is started for each test and stopped afterwards; tests read and count its
     * stored records through state().
     */
    private StandInServer server;
    private Activity home;

    @Before
    public void signIn() throws Exception {
        // Must come before home() creates any window, because windows created earlier keep the
        // default recomposer. The server starts before sign-in, since signing in talks to it.
        ComposeTree.install();
        server = Host.startServer();
        home = SideMenu.home("user@example.com");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Reads the record again on each call, so the waitFor conditions see updates the app sends
     * later.
     */
    private JsonObject user() {
        return server.state().find("users", "usr-user");
    }

    /**
     * Resolves labels from the app's resources, so the lookups match whatever the screen displays.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void profileEditStoresThePhone() throws Exception {
        MenuActivity menu = SideMenu.open(home, text(R.string.profile_title)).get();
        // Taps the action bar's right-hand button; the lines after it expect the phone field to be
        // open for editing.
        menu.mActionBarMenuLeftRight.performClick();
        ComposeTree.type(text(R.string.login_guest_phone_hint), "+49 30 7654321");
        ComposeTree.click(text(R.string.done));

        // The phone must arrive both top-level and inside settings, and title is expected as an
        // empty string, not absent.
        assertTrue(Host.waitFor(() -> "+49 30 7654321".equals(user().get("phone").getAsString()), 10000));
        assertEquals("+49 30 7654321", user().getAsJsonObject("settings").get("phone").getAsString());
        assertEquals("", user().get("title").getAsString());
        assertTrue(Host.waitFor(() -> ComposeTree.texts().contains("+49 30 7654321"), 5000));
    }

    @Test
    public void profileChangesResponsibilitiesAndAsksForPasswordResetAndDeletion() throws Exception {
        SideMenu.open(home, text(R.string.profile_title));
        // The condition is always false, so this simply runs the looper and background threads for
        // the full 500 ms before Edit is clicked; the returned false is ignored.
        Host.waitFor(() -> false, 500);
        ComposeTree.click(text(R.string.edit));
        ComposeTree.click("Brandschutzhelfer");
        ComposeTree.click(text(R.string.update));
        // Compares the JSON text, so the expected list must hold exactly resp-1 and resp-2 in that
        // order.
        assertTrue(Host.waitFor(() -> user().get("_responsibilities").toString().equals("[\"resp-1\",\"resp-2\"]"), 10000));

        ComposeTree.click(text(R.string.change_password));
        // Both the password reset and the account deletion are confirmed with yes; the server then
        // stamps the matching request field.
        ComposeTree.click(text(R.string.yes));
        assertTrue(Host.waitFor(() -> user().has("_password_reset_requested_at"), 10000));

        ComposeTree.click(text(R.string.delete_account));
        ComposeTree.click(text(R.string.yes));
        assertTrue(Host.waitFor(() -> user().has("_deletion_requested_at"), 10000));
        assertTrue(Host.waitFor(() -> SideMenu.dialogShows(text(R.string.delete_account_info)), 5000));
    }

    @Test
    public void settingsKeepQuietHoursAndSendThem() throws Exception {
        SideMenu.open(home, text(R.string.settings_title));
        // With null, this toggles the switch on Monday's row. With "00:00", it clicks the time
        // shown nearest Tuesday's label, which opens the TimePickerDialog taken next.
        ComposeTree.clickNear(text(R.string.settings_monday), null);
        ComposeTree.clickNear(text(R.string.settings_tuesday), "00:00");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Matches a fragment of the serialized JSON, so field order and spacing inside the day
        // entry must match exactly; dow 2 with 08:30 is Tuesday's new start time.
        assertTrue(Host.waitFor(() -> user().getAsJsonObject("_push_schedule").get("days").toString()
                .contains("{\"dow\":2,\"from\":{\"hours\":8,\"minutes\":30}"), 10000));
        JsonObject schedule = user().getAsJsonObject("_push_schedule");
        assertTrue(schedule.get("limit_sound").getAsBoolean());
        assertTrue(schedule.getAsJsonArray("days").get(0).getAsJsonObject().get("entire_day").getAsBoolean());
        List<DbUserNotificationSettings> days = EVApplication.mInstance.getDatabaseHelper()
                .getDao(DbUserNotificationSettings.class).queryForAll();
        // The local table holds one row per weekday: only Monday is silenced, and only Tuesday
        // starts at 08:30.
        assertEquals(7, days.size());
        for (DbUserNotificationSettings day : days) {
            assertEquals(day.dayOfWeek == DbUserNotificationSettings.DayOfWeek.MONDAY, day.noMessage);
            assertEquals(day.dayOfWeek == DbUserNotificationSettings.DayOfWeek.TUESDAY ? "08:30" : "00:00", day.from);
        }
    }

    @Test
    public void connectionStatusRunsBothPushTests() throws Exception {
        SideMenu.open(home, text(R.string.connection_status));
        // Counting first means records left from earlier activity don't matter; one tap must add
        // exactly two push tests.
        int before = server.state().all("push_tests").size();
        ComposeTree.click(text(R.string.push_test));
        assertTrue(Host.waitFor(() -> server.state().all("push_tests").size() == before + 2, 10000));

        // Google delivers the FCM test push, as Android hands it to the app's messaging service.
        List<JsonObject> tests = server.state().all("push_tests");
        // The two new records can be stored in either order, so the one whose channel is fcm is
        // picked.
        JsonObject fcm = tests.get(before).get("channel").getAsString().equals("fcm") ? tests.get(before) : tests.get(before + 1);
        Robolectric.setupService(EVAFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com")
                .setMessageId("push-test").addData("data", fcm.get("data").getAsString()).build());
        assertTrue(Host.waitFor(() -> SideMenu.dialogShows(text(R.string.push_received)), 15000));
        // Handling the message must remove every pending key that starts with this test's data.
        assertTrue(EVApplication.mInstance.pushTestKeyList.stream().noneMatch(k -> k.startsWith(fcm.get("data").getAsString())));
    }

    @Test
    public void appPermissionsShowWhatIsGrantedAndOpenTheSystemSettings() throws Exception {
        // Camera is granted before the screen opens, while the microphone is left ungranted, so
        // the two switches must read on and off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MenuActivity menu = SideMenu.open(home, text(R.string.app_permission_title)).get();
        assertTrue(ComposeTree.isOn(text(R.string.camera)));
        assertFalse(ComposeTree.isOn(text(R.string.mic)));
        // Clicking the overlay switch is expected to start the system settings screen for this
        // package, with no grant being made.
        ComposeTree.clickNear(text(R.string.overlay_permission), null);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + menu.getPackageName(), settings.getDataString());
    }

    @Test
    public void termsShowTheBundledPage() throws Exception {
        MenuActivity menu = SideMenu.open(home, text(R.string.terms_title)).get();
        WebView page = find(menu.getWindow().getDecorView(), WebView.class);
        // The shadow records the last loadDataWithBaseURL call, so the page text is checked
        // without rendering it.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
    }

    /**
     * A depth-first, pre-order search that checks the view itself before its children. It returns
     * the first view of the type found, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
