/*
 * Tests the alarm list screen against a local server whose state each test seeds with alarms of
 * several types and statuses, a role record that allows stopping, and an alarm shared in from
 * another location. openLists reaches the screen the way a user does, through the home screen's
 * status view. page then selects a tab of the ViewPager and waits for its rows, and texts gathers
 * the visible text of a row or a list so assertions can match rows by message. After UI actions
 * the tests read server state directly to see what the app sent, and Host.runRequestedSyncs brings
 * server changes back into the app.
 */
package com.gardevo.eva.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gardevo.eva.fragments.AlarmsListFragment;
import com.gardevo.eva.fragments.HomeTest;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrinix.evalarm.prod.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class AlarmsListTest {

    /**
     * A new server is started before each test and stopped after it, so seeded records never leak
     * into the next test.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JsonObject alarm(String type, String message, int status) {
        // The JSON is built by plain concatenation, so type and message are inserted unescaped and
        // must not contain quotes or backslashes. Only type "2000000000" gets category "info";
        // every other type gets "alarm". The initiator is always usr-user.
        return JsonParser.parseString("{\"alarm_type\":\"" + type + "\",\"alarm_category\":\"" + ("2000000000".equals(type) ? "info" : "alarm")
                + "\",\"title\":\"\",\"message\":\"" + message + "\",\"alarm_intensity\":1,\"current_status\":" + status
                + ",\"initiator\":\"usr-user\",\"underway\":false,\"building_sectors\":[],\"alarm_sectors\":[],\"room_sectors\":[],"
                + "\"alarm_levels\":[],\"alarm_levels_history\":[],\"task_lists\":[],\"contact_lists\":[],\"info_items\":[],"
                + "\"statuses\":[],\"attachments\":[]}").getAsJsonObject();
    }

    /** Two running faults (priority 3, which the admin may stop), an info, a stopped fire alarm and a shared-in one. */
    /** Only the test's own alarms: the seed's are taken off the server first. */
    private void withoutSeededAlarms() {
        // Each alarm is deleted by its id, so the collection is empty before the test adds its own
        // alarms.
        server.state().all("alarms").forEach(a -> server.state().delete("alarms", a.get("id").getAsString()));
    }

    private void seedAlarms() {
        withoutSeededAlarms();
        // The fault type gets prio_key 3. The role record below grants create, update and stop on
        // it, which is what lets select mode stop the two faults later.
        server.state().add("alarm_types", JsonParser.parseString("{\"id\":\"5000000000\",\"category\":\"alarm\",\"icon\":\"it\",\"active\":true,"
                + "\"prio_key\":3,\"sort_key\":6,\"name\":{\"de\":\"Störung\",\"en\":\"Technical fault\"},\"descr\":{},\"building_sectors\":[],\"settings\":{}}").getAsJsonObject());
        server.state().add("rbac_records", JsonParser.parseString("{\"_role\":\"AI\",\"alarm_type\":\"5000000000\",\"create\":true,\"update\":true,"
                + "\"stop\":true,\"view_recipients\":true,\"view_fdp\":false,\"view_route_maps\":false}").getAsJsonObject());
        // Status 1 and 2 rows show on the active tab. Status 4 is the value the stop action writes
        // (see the check after the note dialog), so "Old fire" belongs in the archive.
        server.state().add("alarms", alarm("5000000000", "Lift stuck", 1));
        server.state().add("alarms", alarm("5000000000", "Network down", 2));
        server.state().add("alarms", alarm("2000000000", "Canteen closed", 2));
        server.state().add("alarms", alarm("1000000000", "Old fire", 4));
        // Passing null as the collection updates the location record, flagging it as supporting
        // external alarms before the shared-in alarm is stored.
        server.state().update(null, "location", l -> l.addProperty("_external_alarms_support", true));
        JsonObject shared = alarm("7000000000", "Fire next door", 1);
        shared.addProperty("location", "loc-south");
        // The shared alarm carries its own type and origin inside encapsulated_entities; the row
        // shows the origin's name "Plant South".
        shared.add("encapsulated_entities", JsonParser.parseString("{\"alarm_type\":{\"id\":\"7000000000\",\"category\":\"alarm\",\"icon\":\"fire\","
                + "\"prio_key\":1,\"name\":{\"en\":\"Fire\"}},\"source_origin\":{\"id\":\"loc-south\",\"namespace\":\"south\",\"name\":\"Plant South\"}}"));
        // Shared-in alarms go to a separate external_alarms collection, not alarms, so the status
        // helper and withoutSeededAlarms never see them.
        server.state().add("external_alarms", shared);
    }

    /** The lists as the home screen opens them. */
    private AlarmsListActivity openLists(String email) throws Exception {
        Activity home = HomeTest.home(email);
        home.findViewById(R.id.status_view).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Checks that tapping the status view started the list activity before that activity is
        // built from the same intent.
        assertEquals(AlarmsListActivity_.class.getName(), next.getComponent().getClassName());
        AlarmsListActivity lists = Robolectric.buildActivity(AlarmsListActivity_.class, next).setup().get();
        Host.runRequestedSyncs();
        // A condition that is never true makes waitFor wait the full 500 ms, giving the first sync
        // time to fill the lists.
        Host.waitFor(() -> false, 500);
        return lists;
    }

    private static AlarmsListFragment page(AlarmsListActivity lists, int position) throws InterruptedException {
        ViewPager pager = lists.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        // getItem returns the fragment for that position. The wait below lasts until every adapter
        // row has a child view, or 3 s pass; its result is ignored.
        AlarmsListFragment page = (AlarmsListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position);
        Host.waitFor(() -> page.list.getChildCount() == page.list.getCount(), 3000);
        return page;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only the view's own visibility is checked: a hidden view and its whole subtree
        // contribute nothing, so the result reflects what is shown.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Depth-first, so texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void eachTabListsItsAlarmsAndATapOpensTheDetails() throws Exception {
        seedAlarms();
        AlarmsListActivity lists = openLists("admin@example.com");

        ViewPager pager = lists.findViewById(R.id.pager);
        // Three tabs are expected: archive at 0, active at 1, shared-in at 2. The screen opens on
        // the active tab.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        ListView active = page(lists, 1).list;
        assertTrue(Host.waitFor(() -> texts(active).containsAll(List.of("Lift stuck", "Network down", "Canteen closed")), 5000));
        // The stopped alarm and the shared-in alarm must stay off the active tab.
        assertTrue(!texts(active).contains("Old fire") && !texts(active).contains("Fire next door"));
        ListView archive = page(lists, 0).list;
        assertTrue(Host.waitFor(() -> texts(archive).contains("Old fire"), 5000));
        assertTrue(!texts(archive).contains("Lift stuck"));
        // a shared alarm's row names its location once the row is bound
        ListView external = page(lists, 2).list;
        assertTrue(Host.waitFor(() -> texts(external).contains("Plant South") && texts(external).contains("Fire next door"), 5000));

        ListView list = page(lists, 1).list;
        // Tapping the first row must start the details activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = shadowOf(lists).getNextStartedActivity();
        assertEquals(AlarmDetailsActivity_.class.getName(), details.getComponent().getClassName());
    }

    @Test
    public void selectModeStopsOnTheServerAndHidesOnlyHere() throws Exception {
        seedAlarms();
        AlarmsListActivity lists = openLists("admin@example.com");
        ListView list = page(lists, 1).list;

        // a long press starts select mode; the two faults are checked and stopped with a note
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertTrue(Host.waitFor(lists::getSelectMode, 3000));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row is tapped except the info alarm's, so only the two faults are chosen for
            // stopping.
            if (!texts(list.getChildAt(i)).contains("Canteen closed")) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // With alarms selected, the right action bar button stops them and asks for a note in the
        // "input_note" dialog. Host.idle lets that dialog fragment be added before it is looked
        // up.
        lists.findViewById(R.id.action_bar_menu_right).performClick();
        Host.idle();
        DialogFragment note = (DialogFragment) lists.getSupportFragmentManager().findFragmentByTag("input_note");
        ((EditText) note.getDialog().findViewById(R.id.editor)).setText("Fixed");
        note.getDialog().findViewById(R.id.done).performClick();
        // Both faults must reach status 4 on the server.
        assertTrue(Host.waitFor(() -> status("Lift stuck") == 4 && status("Network down") == 4, 5000));
        // The typed note is stored on the first entry of the stopped alarm's statuses array.
        assertEquals("Fixed", server.state().all("alarms").stream().filter(a -> "Lift stuck".equals(a.get("message").getAsString()))
                .findFirst().get().getAsJsonArray("statuses").get(0).getAsJsonObject().get("note").getAsString());
        // Pulls the new statuses back into the app so the active tab drops the stopped faults and
        // the archive gains them.
        Host.runRequestedSyncs();
        ListView running = page(lists, 1).list;
        assertTrue(Host.waitFor(() -> !texts(running).contains("Lift stuck") && !texts(running).contains("Network down"), 3000));
        assertTrue(texts(page(lists, 0).list).contains("Network down"));

        // the info is only hidden: gone from the list, still running on the server
        list = page(lists, 1).list;
        // Only the info alarm is left running on the active tab, so row 0 is the info alarm.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertTrue(Host.waitFor(lists::getSelectMode, 3000));
        list.performItemClick(list.getChildAt(0), 0, 0);
        lists.findViewById(R.id.action_bar_menu_right).performClick();
        // For this selection the action shows the waste bin, whose delete button removes the alarm
        // from this device's list instead of stopping it.
        assertEquals(View.VISIBLE, lists.findViewById(R.id.wast_bin_container).getVisibility());
        lists.findViewById(R.id.delete_message).performClick();
        assertTrue(Host.waitFor(() -> !lists.getSelectMode(), 3000));
        Host.runRequestedSyncs();
        // An effectively final copy, because the lambda below cannot capture list, which is
        // reassigned.
        ListView shown = list;
        assertTrue(Host.waitFor(() -> !texts(shown).contains("Canteen closed"), 3000));
        // Still 2 on the server: hiding changed nothing there.
        assertEquals(2, status("Canteen closed"));
    }

    @Test
    public void anEmptyListShowsTheEmptyState() throws Exception {
        // Only alarms are removed; the test then signs in as the plain user.
        withoutSeededAlarms();
        AlarmsListActivity lists = openLists("user@example.com");
        AlarmsListFragment active = page(lists, 1);
        assertEquals(0, active.list.getCount());
        assertEquals(View.VISIBLE, active.listEmptyView.getVisibility());
        // The empty view must show the empty-list string.
        assertEquals(lists.getString(R.string.alarms_list_empty_list), active.listEmptyView.getText().toString());
    }

    @Test
    public void aSharedInAlarmOpensItsDetailsAndIsConfirmedRead() throws Exception {
        seedAlarms();
        AlarmsListActivity lists = openLists("admin@example.com");
        ListView list = page(lists, 2).list;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row whose texts include the message is tapped; the seed has one such row.
            if (texts(list.getChildAt(i)).contains("Fire next door")) list.performItemClick(list.getChildAt(i), i, i);
        }
        AlarmDetailsActivity details = Robolectric.buildActivity(AlarmDetailsActivity_.class, shadowOf(lists).getNextStartedActivity()).setup().get();
        // Waits up to 10 s for the details screen to show the shared type's name and the message.
        assertTrue(Host.waitFor(() -> com.gardevo.eva.host.Screen.texts(details).containsAll(List.of("Fire", "Fire next door")), 10000));
        Host.runRequestedSyncs();
        // The seed holds exactly one external alarm, so index 0 is the shared one.
        String id = server.state().all("external_alarms").get(0).get("id").getAsString();
        // Replies are keyed as alarm id plus "/usr-admin". Opening the details must create the
        // admin's reply with alarm_read true.
        assertTrue(Host.waitFor(() -> server.state().find("alarm_replies", id + "/usr-admin") != null, 5000));
        assertTrue(server.state().find("alarm_replies", id + "/usr-admin").get("alarm_read").getAsBoolean());
    }

    /**
     * Returns current_status of the first alarm with that message. get() throws if no alarm has
     * it, and the messages are unique within the seed.
     */
    private int status(String message) {
        return server.state().all("alarms").stream().filter(a -> message.equals(a.get("message").getAsString()))
                .findFirst().get().get("current_status").getAsInt();
    }
}
