/*
 * Runs the administrator's side menu screens end to end against the server. They cover visitor
 * check-in and check-out by NFC tag, maintenance of an external service and its patterns, writing
 * and erasing alarm chips in the RFID client, patrol checkpoints, the imprint, and which entries
 * an employee or an unlicensed administrator sees. Before each test startServer installs
 * ComposeTree, starts the server, enables the location's external alarm support and declares NFC
 * on the device. Compose screens are read and clicked through ComposeTree and view screens through
 * their fields, while tags arrive as intents built by NfcTag. writeChip chains the RFID client and
 * the alarm wizard, and child and shows search view trees for a text.
 */
package com.gardevo.eva.fragments.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gardevo.eva.activities.AlarmCreateActivity;
import com.gardevo.eva.activities.MenuActivity;
import com.gardevo.eva.fragments.TaskDetailsDialogFragment;
import com.gardevo.eva.fragments.alarm_create.SpecifyLocationFragment;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.NfcTag;
import com.gardevo.eva.host.Screen;
import com.gardevo.eva.widgets.RFIDListItemCell;
import com.google.gson.JsonObject;
import com.telrinix.evalarm.prod.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** The administrator's entries of the side menu, for the seeded administrator of a licensed location. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h800dp", shadows = NfcTag.Connection.class)
public class AdminMenuTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        ComposeTree.install();
        server = Host.startServer();
        // The location's ESPA link: the licence the maintenance entry rests on.
        server.state().update(null, "location", l -> l.addProperty("_external_alarms_support", true));
        // The device reports NFC before any screen is opened, and the tag-based entries below use
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Resolves a string resource against the application, so checks compare with the same
     * localized text the screens show.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void visitorIsCheckedInAndOutWithTheirTag() throws Exception {
        // Opens visitor management and starts an NFC search. The idle lets the screen settle
        // before onNewIntent delivers the tag.
        MenuActivity menu = SideMenu.open(SideMenu.home("admin@example.com"), text(R.string.visitor_management_title)).get();
        menu.mActionBarMenuLeftRight.performClick();
        menu.findViewById(R.id.type_nfc).performClick();
        Host.idle();
        menu.onNewIntent(new NfcTag((byte) 0xc3, (byte) 0xb2, (byte) 0xa1, (byte) 0x04).intent());
        assertTrue(Host.waitFor(() -> ComposeTree.texts().contains("Petra Dauergast"), 10000));

        // The first checkin tap is followed by choosing on_next_day and a second checkin tap. The
        // server must then hold the visitor as checked in, in sector bs-1, with
        // planned_end_time.next_day set.
        ComposeTree.click(text(R.string.checkin));
        ComposeTree.clickNear(text(R.string.on_next_day), null);
        ComposeTree.click(text(R.string.checkin));
        // The waits re-read this same object, so they depend on the server updating its record in
        // place.
        JsonObject visitor = server.state().find("visitors", "vis-2");
        assertTrue(Host.waitFor(() -> visitor.get("checked_in").getAsBoolean(), 10000));
        assertEquals("bs-1", visitor.get("building_sector").getAsString());
        assertTrue(visitor.getAsJsonObject("planned_end_time").get("next_day").getAsBoolean());
        // Once checked in, the screen offers check_out, and checking out must reverse both the
        // server flag and the button.
        assertTrue(Host.waitFor(() -> ComposeTree.texts().contains(text(R.string.check_out)), 10000));

        ComposeTree.click(text(R.string.check_out));
        assertTrue(Host.waitFor(() -> !visitor.get("checked_in").getAsBoolean(), 10000));
        assertTrue(Host.waitFor(() -> ComposeTree.texts().contains(text(R.string.checkin)), 10000));
    }

    @Test
    public void aVisitorCheckedInDaysAgoShowsTheEndOfThatDay() throws Exception {
        // Start time three days back in Unix seconds. For example, a current time of 1000000000
        // gives 999740800.
        long start = System.currentTimeMillis() / 1000L - 3 * 24 * 3600;
        server.state().update("visitors", "vis-2", v -> {
            v.addProperty("checked_in", true);
            v.addProperty("start_time", start);
        });
        MenuActivity menu = SideMenu.open(SideMenu.home("admin@example.com"), text(R.string.visitor_management_title)).get();
        menu.mActionBarMenuLeftRight.performClick();
        menu.findViewById(R.id.type_nfc).performClick();
        Host.idle();
        menu.onNewIntent(new NfcTag((byte) 0xc3, (byte) 0xb2, (byte) 0xa1, (byte) 0x04).intent());
        // The expected end is the start's own date in dd.MM.yyyy followed by ", 16:00", not
        // today's date.
        String end = new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault()).format(new java.util.Date(start * 1000L)) + ", 16:00";
        assertTrue(Host.waitFor(() -> ComposeTree.texts().contains(end), 10000));
    }

    @Test
    public void serviceGoesIntoMaintenanceAndBack() throws Exception {
        SideMenu.open(SideMenu.home("admin@example.com"), text(R.string.maintenance_title));
        JsonObject service = server.state().find("external_services", "es-1");
        assertTrue(Host.waitFor(() -> ComposeTree.texts().contains("espa-main"), 10000));
        // Clicking near the service name and confirming puts the whole service into maintenance,
        // after which no pattern in its record reads "on".
        ComposeTree.clickNear("espa-main", null);
        ComposeTree.click(text(R.string.yes));
        assertTrue(Host.waitFor(() -> service.get("maintenance").getAsBoolean(), 10000));
        assertFalse(service.toString().contains("\"on\""));
        // ^BRAND then shows as in maintenance. Clicking it asks to deactivate maintenance for that
        // pattern alone, so only ^BRAND turns on while ^FEUER stays in maintenance.
        assertTrue(Host.waitFor(() -> ComposeTree.isOn("^BRAND"), 10000));

        ComposeTree.clickNear("^BRAND", null);
        assertTrue(ComposeTree.texts().contains(text(R.string.deactivate_maintenance_mode)));
        ComposeTree.click(text(R.string.yes));
        assertTrue(Host.waitFor(() -> service.toString().contains("{\"re\":\"^BRAND\",\"status\":\"on\"}"), 10000));
        assertTrue(service.toString().contains("{\"re\":\"^FEUER\",\"status\":\"maintenance\"}"));

        // A second click at service level, confirmed, takes the service out of maintenance.
        ComposeTree.clickNear("espa-main", null);
        ComposeTree.click(text(R.string.yes));
        assertTrue(Host.waitFor(() -> !service.get("maintenance").getAsBoolean(), 10000));
    }

    /** Writes a chip from the RFID client: an alarm of the type, in the sectors, that opens the wizard when scanned or not. */
    private static NfcTag writeChip(ActivityController<MenuActivity> client, String type, boolean opensWizard, String... sectors) throws Exception {
        // The create tap must start the wizard. The client is paused and stopped before the wizard
        // is built from the captured intent, and it is restarted at the end.
        client.get().findViewById(R.id.create).performClick();
        Intent create = shadowOf(client.get()).getNextStartedActivity();
        client.pause().stop();
        ActivityController<AlarmCreateActivity> wizard = Robolectric.buildActivity(AlarmCreateActivity.class, create).setup();
        // The wizard's type grid fills later, so the wait lasts until it has at least one cell.
        assertTrue(Host.waitFor(() -> wizard.get().findViewById(R.id.type_grid) != null
                && ((ViewGroup) wizard.get().findViewById(R.id.type_grid)).getChildCount() > 0, 5000));
        AdapterView<?> types = wizard.get().findViewById(R.id.type_grid);
        View cell = child(types, type);
        types.performItemClick(cell, types.indexOfChild(cell), 0);
        Button forward = wizard.get().findViewById(R.id.button_bar_forward);
        // Pages forward at most eight times, until the forward button reads rfid_create. On a
        // SpecifyLocationFragment page the given sectors are ticked by their row text; other pages
        // get no ticks.
        for (int page = 0; page < 8 && !forward.getText().toString().equals(text(R.string.rfid_create)); page++) {
            Fragment shown = wizard.get().mPagerAdapter.getItem(wizard.get().mViewPager.getCurrentItem());
            for (String sector : shown instanceof SpecifyLocationFragment ? sectors : new String[0]) {
                child(shown.getView().findViewById(R.id.list), sector).performClick();
            }
            forward.performClick();
            Host.idle();
        }
        // Ticking manual_create_check is what makes the client's row later read rfid_opens_wizard
        // instead of alarm_auto_create.
        if (opensWizard) wizard.get().findViewById(R.id.manual_create_check).performClick();
        // A long press on forward, confirmed in the dialog, is followed by the chip intent that
        // the wizard writes to.
        forward.performLongClick();
        SideMenu.yes(text(R.string.alarm_wizard_are_you_sure_create_rfid));

        NfcTag chip = new NfcTag((byte) 0x04, (byte) 0x55, (byte) 0x66, (byte) 0x77);
        wizard.pause().newIntent(chip.intent()).resume();
        // The wait is on the end marker, and the begin marker is checked after it, so the whole
        // payload is on the chip.
        assertTrue(Host.waitFor(() -> chip.text().contains("--END_EVALARM---"), 10000));
        assertTrue(chip.text().contains("---BEGIN_EVALARM---"));

        // The wizard is torn down and the client resumed, ready to write another chip or to read
        // one.
        wizard.pause().stop().destroy();
        client.restart().resume();
        return chip;
    }

    @Test
    public void rfidTagIsWrittenWithAnAlarmAndErased() throws Exception {
        ActivityController<MenuActivity> client = SideMenu.open(SideMenu.home("admin@example.com"), text(R.string.rfid_client_title));
        // Reading the written chip in the client, after its search action, erases it: the marker
        // goes away and the first record becomes TNF_EMPTY.
        NfcTag chip = writeChip(client, "Fire alarm", false);
        client.get().mActionBarMenuLeftRight.performClick();
        Host.idle();
        client.get().onNewIntent(chip.intent());
        assertTrue(Host.waitFor(() -> !chip.text().contains("BEGIN_EVALARM"), 10000));
        assertEquals(android.nfc.NdefRecord.TNF_EMPTY, chip.ndefRead(0).getRecords()[0].getTnf());
    }

    @Test
    public void rfidClientListsTheChipsItWrote() throws Exception {
        ActivityController<MenuActivity> client = SideMenu.open(SideMenu.home("admin@example.com"), text(R.string.rfid_client_title));
        // The first chip is a fire alarm over two sectors that creates the alarm at once. The
        // second is an evacuation in one sector that opens the wizard. The rows are checked in
        // that order.
        writeChip(client, "Fire alarm", false, "Halle A", "Verwaltung");
        writeChip(client, "Evacuation", true, "Verwaltung");
        ListView list = client.get().findViewById(R.id.list);
        assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 10000));
        String[][] rows = {{"Fire alarm", "Demo Werk Nord", "Halle A", "Verwaltung"}, {"Evacuation", "Demo Werk Nord", "Verwaltung"}};
        String[] states = {text(R.string.alarm_auto_create), text(R.string.rfid_opens_wizard)};
        int[] icons = {R.drawable.btn_fire_normal, R.drawable.btn_evacuation_normal};
        for (int i = 0; i < 2; i++) {
            RFIDListItemCell row = (RFIDListItemCell) list.getChildAt(i);
            assertTrue(Screen.texts(row).containsAll(List.of(rows[i])));
            // The row's time is parsed back with the cell's own formatter and must lie within two
            // minutes of now.
            long written = row.mDateFormater.parse(row.datetime.getText().toString()).getTime();
            assertTrue(Math.abs(System.currentTimeMillis() - written) < 120_000);
            assertEquals(states[i], row.state.mText);
            assertEquals(icons[i], shadowOf(row.icon.getDrawable()).getCreatedFromResId());
            // Every listed field must have room for its content at the 400 x 800 dp screen size
            // set on the class.
            for (View v : List.of(row.state, row.icon, row.typeName, row.location, row.sectorOne, row.datetime, row.arrow)) assertTrue(Screen.hasRoom(v));
        }
    }

    @Test
    public void checkpointIsCreatedWithItsTagAndAddedToAPatrolRound() throws Exception {
        MenuActivity menu = SideMenu.open(SideMenu.home("admin@example.com"), text(R.string.patrol_round_title)).get();
        // The checkpoint dialog is a child fragment of the fragment in fragment_container, found
        // by its tag "checkpoint".
        menu.findViewById(R.id.create_checkpoint).performClick();
        Host.idle();
        TaskDetailsDialogFragment details = (TaskDetailsDialogFragment) menu.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentByTag("checkpoint");
        details.name.setText("Tor 3");
        details.startScan.performClick();
        Host.idle();
        // Tag bytes 11 22 33 04 must show as scan id 04332211, the bytes reversed as hex.
        menu.onNewIntent(new NfcTag((byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x04).intent());
        Host.idle();
        assertEquals("04332211", details.scanId.getText().toString());
        details.buttonBarSearch.performClick();

        assertTrue(Host.waitFor(() -> SideMenu.dialogShows(text(R.string.add_to_task_list)), 10000));
        // The newest task on the server is taken as the created checkpoint. Its de title, scan id
        // and scan_required flag are checked.
        JsonObject task = server.state().all("tasks").get(server.state().all("tasks").size() - 1);
        assertEquals("Tor 3", task.getAsJsonObject("title").get("de").getAsString());
        assertEquals("04332211", task.get("scan_id").getAsString());
        assertTrue(task.get("scan_required").getAsBoolean());
        // Confirming add_to_task_list opens a dialog of task lists. Choosing Patrol and confirming
        // must add the task id to list tl-3.
        SideMenu.yes(text(R.string.add_to_task_list));

        RecyclerView lists = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        child(lists, "Patrol").performClick();
        SideMenu.yes(menu.getString(R.string.add_task_list, "Tor 3", "Patrol"));
        String id = task.get("id").getAsString();
        assertTrue(Host.waitFor(() -> server.state().find("task_lists", "tl-3").get("task_ids").toString().contains(id), 10000));
    }

    @Test
    public void seededCheckpointIsFoundByItsTag() throws Exception {
        MenuActivity menu = SideMenu.open(SideMenu.home("admin@example.com"), text(R.string.patrol_round_title)).get();
        // An NFC search with bytes cc bb aa 04 must open the seeded checkpoint whose scan id is
        // 04aabbcc, in the same dialog that creation uses.
        menu.mActionBarMenuLeftRight.performClick();
        menu.findViewById(R.id.type_nfc).performClick();
        Host.idle();
        menu.onNewIntent(new NfcTag((byte) 0xcc, (byte) 0xbb, (byte) 0xaa, (byte) 0x04).intent());
        Host.idle();
        TaskDetailsDialogFragment details = (TaskDetailsDialogFragment) menu.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentByTag("checkpoint");
        assertEquals("Patrol hall A", details.name.getText().toString());
        assertEquals("04aabbcc", details.scanId.getText().toString());
    }

    @Test
    public void imprintShowsTheBundledPage() throws Exception {
        MenuActivity menu = SideMenu.open(SideMenu.home("admin@example.com"), text(R.string.imprint_title)).get();
        WebView page = MenuTest.find(menu.getWindow().getDecorView(), WebView.class);
        // The imprint is loaded from data with a base URL, and that data must contain "Imprint".
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Imprint"));
    }

    @Test
    public void employeeSeesNoAdministratorEntries() throws Exception {
        // An employee sees the profile entry but none of the four administrator entries.
        List<String> entries = SideMenu.entries(SideMenu.home("user@example.com"));
        assertTrue(entries.contains(text(R.string.profile_title)));
        assertNoAdministratorEntries(entries);
    }

    @Test
    public void administratorOfAnUnlicensedLocationSeesNoAdministratorEntries() throws Exception {
        // Taking away the modules licence, the RFID key and external alarm support hides the
        // administrator entries from an administrator as well.
        server.state().update(null, "location", l -> {
            l.getAsJsonObject("licenses").add("modules", new com.google.gson.JsonArray());
            l.remove("_rfid_key");
            l.addProperty("_external_alarms_support", false);
        });
        assertNoAdministratorEntries(SideMenu.entries(SideMenu.home("admin@example.com")));
    }

    private static void assertNoAdministratorEntries(List<String> entries) {
        // The four entries checked are visitor management, maintenance, RFID client and patrol
        // round; the message lists all entries found.
        for (int title : new int[]{R.string.visitor_management_title, R.string.maintenance_title, R.string.rfid_client_title, R.string.patrol_round_title}) {
            assertFalse(entries.toString(), entries.contains(text(title)));
        }
    }

    /** The child of a list whose texts include text. */
    private static View child(ViewGroup list, String text) {
        // Returns the first laid-out child whose subtree shows the text, and fails the test when
        // none does.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no \"" + text + "\" in the list");
    }

    private static boolean shows(View view, String text) {
        // Searches depth first. A TextView matches only on its exact text and a group when any
        // descendant matches; other views never match.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
