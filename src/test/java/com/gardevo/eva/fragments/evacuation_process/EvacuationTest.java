/*
 * Exercises the evacuation list of a freshly added evacuation alarm, alm-9, and checks each
 * person's status as the server records it. Setup seeds the server with a checked-in visitor and
 * the alarm, signs in, syncs, opens the alarm's details and switches to the evacuation list tab,
 * waiting until it holds five rows. Each test then acts through a row tap, an NFC intent or a
 * decoded camera frame. status() reads the server's evacuation record back, and fragment() finds
 * an attached fragment of a given type.
 */
package com.gardevo.eva.fragments.evacuation_process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import com.gardevo.eva.activities.AlarmDetailsActivity;
import com.gardevo.eva.activities.AlarmDetailsActivity_;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.CameraFrame;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.NfcTag;
import com.gardevo.eva.host.Screen;
import com.gardevo.eva.host.SignIn;
import com.gardevo.eva.scan.client.CaptureActivityHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrinix.evalarm.prod.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/**
 * An evacuation alarm's list: persons evacuated by a tap, an NFC chip or a scanned code, or marked
 * missed, as the server then holds them (status 3 evacuated, 1 missed).
 */
@RunWith(AppTestRunner.class)
public class EvacuationTest {

    private StandInServer server;
    private Application app;
    /**
     * The controller is kept, not just the activity, so tests can deliver new intents to the
     * running screen.
     */
    private ActivityController<AlarmDetailsActivity_> details;
    /**
     * Assigned inside the setup's wait lambda as soon as the fragment has a view.
     */
    private EvacuationListFragment list;

    @Before
    public void openTheEvacuationList() throws Exception {
        server = Host.startServer();
        app = RuntimeEnvironment.getApplication();
        // the visitor with the chip is on site, and the administrator runs an evacuation
        server.state().update("visitors", "vis-2", v -> v.addProperty("checked_in", true));
        // The alarm is written straight into the server state before sign-in, so the sync that
        // follows brings it into the app together with the visitor's checked-in flag.
        server.state().add("alarms", JsonParser.parseString("{\"id\":\"alm-9\",\"alarm_type\":\"8000000000\",\"alarm_category\":\"alarm\","
                + "\"title\":\"\",\"message\":\"Halle A räumen\",\"alarm_intensity\":2,\"current_status\":1,\"initiator\":\"usr-admin\","
                + "\"underway\":false,\"building_sectors\":[\"bs-1\"],\"alarm_sectors\":[],\"room_sectors\":[],\"alarm_levels\":[],"
                + "\"alarm_levels_history\":[],\"task_lists\":[],\"contact_lists\":[],\"info_items\":[],\"statuses\":[],\"attachments\":[]}")
                .getAsJsonObject());
        NfcTag.deviceHasNfc(app);
        SignIn.as("demo", "admin@example.com", "secret");
        // Runs the syncs the sign-in requested, before the details screen is built for alm-9.
        Host.runRequestedSyncs();
        details = Robolectric.buildActivity(AlarmDetailsActivity_.class,
                AlarmDetailsActivity_.intent(app).alarmId("alm-9").get()).setup();
        AlarmDetailsActivity a = details.get();
        // The tab is switched only after the content view is shown.
        assertTrue(Host.waitFor(() -> a.findViewById(R.id.content) != null && a.findViewById(R.id.content).isShown(), 10000));
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(a.getString(R.string.alarm_tab_ev_list));
        // Five rows are the list expected for this seed. list stays null until the fragment has a
        // view.
        assertTrue(Host.waitFor(() -> (list = fragment(EvacuationListFragment.class)) != null && list.list.getCount() == 5, 15000));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tappedPersonsAreEvacuatedOrMissedAndTheMissedTabListsThem() throws Exception {
        // A tapped row shows the action view. btnAction marks that person evacuated (3) and
        // btnMiss marks the next one missed (1), while EMP-002 stays untouched at 0.
        tap("Admin");
        assertTrue(list.actionView.isShown());
        list.btnAction.performClick();
        assertTrue(Host.waitFor(() -> status("EMP-001") == 3, 10000));
        tap("Pförtner");
        list.btnMiss.performClick();
        assertTrue(Host.waitFor(() -> status("EXT-100") == 1, 10000));
        assertEquals(0, status("EMP-002"));

        AlarmDetailsActivity a = details.get();
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(a.getString(R.string.alarm_tab_ev_missed_persons));
        // The missed tab's list must reach a count of two and show the missed person as "last
        // name, first name".
        assertTrue(Host.waitFor(() -> fragment(MissedPersonsFragment.class) != null
                && fragment(MissedPersonsFragment.class).list.getCount() == 2, 10000));
        assertTrue(Screen.texts(fragment(MissedPersonsFragment.class).list).contains("Pförtner, Peter"));
    }

    @Test
    public void anNfcChipEvacuatesItsPersonAndAnUnknownChipIsReported() throws Exception {
        // The tag's bytes c3 b2 a1 04 must match the person with ext_id 04a1b2c3, the bytes
        // reversed as lower-case hex. A toast names the evacuated person.
        details.newIntent(new NfcTag((byte) 0xc3, (byte) 0xb2, (byte) 0xa1, (byte) 0x04).intent());
        assertTrue(Host.waitFor(() -> status("04a1b2c3") == 3, 10000));
        assertEquals(app.getString(R.string.success_evacuated, "Petra", "Dauergast"), ShadowToast.getTextOfLatestToast());

        details.newIntent(new NfcTag((byte) 0x01, (byte) 0x02).intent());
        // A two-byte tag, read as 0201 by the same reversal, matches no one and must produce the
        // nfc_chip_not_found toast.
        assertTrue(Host.waitFor(() -> app.getString(R.string.nfc_chip_not_found, "0201").equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void aScannedCodeEvacuatesItsPerson() throws Exception {
        // The camera feature and permission are granted before the right menu button opens the QR
        // fragment.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        details.get().findViewById(R.id.action_bar_menu_right).performClick();
        Host.idle();
        EvacuateViaQRFragment scanner = (EvacuateViaQRFragment) details.get().getSupportFragmentManager().findFragmentByTag("qr_evacuation");
        // A frame showing the code EMP-002 is fed to the capture handler; true means the code was
        // read.
        assertTrue(((CaptureActivityHandler) scanner.getHandler()).decode(CameraFrame.showing("EMP-002")));
        assertTrue(Host.waitFor(() -> status("EMP-002") == 3, 10000));
        // After the evacuation the scanner shows the scanned person's name.
        assertEquals("Ulf User", scanner.scannedUser.getText().toString());
    }

    /** Ticks the row of the person with this last name. */
    private void tap(String lastName) {
        ListView rows = list.list;
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof DbEvacuation && lastName.equals(((DbEvacuation) item).lastName)) {
                // performItemClick needs the on-screen child, whose index is the adapter position
                // minus the first visible one. For example, position 4 in a list scrolled by 2 is
                // child 2.
                rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, rows.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row of " + lastName);
    }

    private <T> T fragment(Class<T> type) {
        for (Fragment f : details.get().getSupportFragmentManager().getFragments()) {
            // Returns the first match that has a view, or null, so callers can poll until it is
            // attached.
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    /** The person's evacuation status on the server. */
    private int status(String extId) {
        // The evacuation record is keyed by the alarm id. A person is matched by origin.ext_id,
        // and an unknown id fails the test instead of returning a status.
        JsonObject ev = server.state().find("evacuations", "alm-9");
        for (JsonElement p : ev.getAsJsonArray("persons")) {
            JsonObject person = p.getAsJsonObject();
            if (extId.equals(person.getAsJsonObject("origin").get("ext_id").getAsString())) return person.get("status").getAsInt();
        }
        throw new AssertionError("no person " + extId);
    }
}
