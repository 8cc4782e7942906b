/*
 * Drives the home screen after a real sign-in and checks its empty state, logo, side menu,
 * emergency call button and the responsibilities dialog. Each test gets its own server from
 * Host.startServer, and setup first deletes every alarm from that server's state. The home helper
 * chains the pieces: SignIn, the intent the login screen starts, building HomeActivity_ from it,
 * and running the syncs requested before and after setup. The tests then check started intents,
 * the server's state, or the local database after the next sync.
 */
package com.gardevo.eva.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.eva.activities.HomeActivity_;
import com.gardevo.eva.activities.MenuActivity;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbUserResponsibilities;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.SignIn;
import com.gardevo.eva.ui.SlidingLayer;
import com.gardevo.eva.widgets.ResponsibilityCell;
import com.google.gson.JsonArray;
import com.telrinix.evalarm.prod.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import standin.server.State;

@RunWith(AppTestRunner.class)
public class HomeTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // The state edits below run before any sign-in, so the app's first sync already sees a
        // location without alarms.
        server = Host.startServer();
        // a location without running alarms: home shows its quiet state and the dialogs it opens alone
        server.state().all("alarms").forEach(a -> server.state().delete("alarms", a.get("id").getAsString()));
    }

    @After
    public void stopServer() {
        // Stops the server started for this test, even when the test failed.
        server.stop();
    }

    /** Signs in, opens the screen the login starts (home) and lets the syncs it asks for run. */
    public static Activity home(String email) throws Exception {
        // Signs in with the password every test in this class uses.
        return home(email, "secret");
    }

    /**
     * Returns the home activity once its button area is visible and its status title holds text.
     * Callers can read the screen straight away and need no further waiting.
     */
    public static Activity home(String email, String password) throws Exception {
        Activity login = SignIn.as("demo", email, password);
        Intent next = null;
        // Host.waitFor(() -> false, 50) never succeeds, so each pass simply waits 50 ms. The loop
        // polls up to 100 times, about 5 seconds, for the intent the sign-in starts.
        for (int i = 0; i < 100 && next == null; i++) {
            Host.waitFor(() -> false, 50);
            next = shadowOf(login).getNextStartedActivity();
        }
        // The login must lead to the home screen and to no other screen.
        assertEquals(HomeActivity_.class.getName(), next.getComponent().getClassName());
        // Runs the syncs the sign-in asked for before home is created. The second call, after
        // setup, runs the ones home's own start asks for.
        Host.runRequestedSyncs();
        Activity home = Robolectric.buildActivity(HomeActivity_.class, next).setup().get();
        Host.runRequestedSyncs();
        // The boolean result of this wait is not checked, so home is returned even when the wait
        // times out.
        Host.waitFor(() -> home.findViewById(R.id.button_area).getVisibility() == View.VISIBLE
                && ((TextView) home.findViewById(R.id.status_title)).length() > 0, 5000);
        return home;
    }

    @Test
    public void homeShowsTheLocationsStateMenuAndEmergencyCall() throws Exception {
        Activity home = home("user@example.com");

        // Setup deleted every alarm, so the title shows the empty-list text rather than a running
        // alarm.
        assertEquals(home.getString(R.string.alarms_list_empty_list), ((TextView) home.findViewById(R.id.status_title)).getText().toString());
        // Waits until the logo ImageView holds a BitmapDrawable whose bitmap is 32 pixels wide.
        assertTrue(Host.waitFor(() -> ((ImageView) home.findViewById(R.id.logo)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) home.findViewById(R.id.logo)).getDrawable()).getBitmap().getWidth() == 32, 5000));

        home.findViewById(R.id.menu).performClick();
        // Tapping the menu button must open the SlidingLayer at once, with no waiting.
        assertTrue(((SlidingLayer) home.findViewById(R.id.sliding_menu)).isOpened());
        ListView menu = home.findViewById(R.id.menu_list);
        // The item at position 0 must start MenuActivity with the extra "menu" set to 0. The
        // default of -1 makes a missing extra fail the assert.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("menu", -1));

        // a long press asks for the phone permission; once the user grants it, the call starts
        home.findViewById(R.id.btn_call).performLongClick();
        // The permission request uses request code 23. The same code is passed back to
        // onRequestPermissionsResult below.
        assertEquals(23, shadowOf(home).getLastRequestedPermission().requestCode);
        // Records the grant in the application's shadow before the callback, so the permission
        // state matches the result that is reported.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        home.onRequestPermissionsResult(23, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Lets the main looper run the work the callback posted, which starts the call.
        Host.idle();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number is the one the server's location holds. Removing
        // guest_emergency_phone below hides the button.
        assertEquals("tel:+49 30 1234567", call.getDataString());

        // without an emergency number the location offers no call
        // a second later (the server's change times count seconds, so the app's last sync is older)
        State.passTime(1);
        // The change is written straight into the server's state after State.passTime(1). That
        // makes it newer than the app's last sync.
        server.state().update(null, "location", l -> l.getAsJsonObject("settings").remove("guest_emergency_phone"));
        // (the user may keep a heartbeat, so home's sync icon opens its timer: Android's periodic sync runs)
        Host.runPeriodicSync();
        assertTrue(Host.waitFor(() -> home.findViewById(R.id.btn_call).getVisibility() == View.GONE, 5000));
    }

    @Test
    public void pickedResponsibilitiesReachTheServerAndComeBackWithTheNextSync() throws Exception {
        // Gives the user an empty _responsibilities array. After a pick, the server must hold
        // exactly one entry.
        server.state().update("users", "usr-user", u -> u.add("_responsibilities", new JsonArray()));
        home("user@example.com");

        // home also offers the location's new map downloads in a dialog of their own
        assertTrue(Host.waitFor(() -> responsibilityDialog() != null, 5000));
        // Looked up again because the lambda above could only test for the dialog, not hand it
        // back.
        Dialog dialog = responsibilityDialog();
        ListView list = dialog.findViewById(R.id.responsibility_list);
        ResponsibilityCell first = (ResponsibilityCell) list.getChildAt(0);
        // The first row must be "Ersthelfer". Its id is expected to reach the server as "resp-1".
        assertEquals("Ersthelfer", first.name.getText().toString());
        first.check.setChecked(true);
        dialog.findViewById(R.id.update).performClick();

        // Picking one row and tapping update must leave exactly one entry in the user's server
        // record.
        assertTrue(Host.waitFor(() -> server.state().find("users", "usr-user").getAsJsonArray("_responsibilities").size() == 1, 5000));
        assertEquals("resp-1", server.state().find("users", "usr-user").getAsJsonArray("_responsibilities").get(0).getAsString());
        // Runs requested syncs as soon as any are queued. It tries up to 100 times with 50 ms
        // between tries, so the local database is refreshed from the server.
        for (int i = 0; i < 100 && Host.runRequestedSyncs() == 0; i++) Host.waitFor(() -> false, 50);
        // Reads the responsibilities back through the app's DatabaseHelper DAO. The first stored
        // row must list only "resp-1".
        List<DbUserResponsibilities> stored = EVApplication.mInstance.getDatabaseHelper().getDao(DbUserResponsibilities.class).queryForAll();
        assertEquals(List.of("resp-1"), Arrays.asList(stored.get(0).responsibilities));
    }

    /**
     * Returns the first dialog that ShadowDialog recorded, is still showing and contains
     * responsibility_list. It returns null otherwise, which is what the wait above polls on.
     */
    private static Dialog responsibilityDialog() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.responsibility_list) != null).findFirst().orElse(null);
    }
}
