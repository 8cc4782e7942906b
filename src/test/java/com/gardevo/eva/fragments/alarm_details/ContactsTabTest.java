package com.gardevo.eva.fragments.alarm_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gardevo.eva.activities.AlarmDetailsActivity;
import com.gardevo.eva.activities.AlarmDetailsActivity_;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.Screen;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.telrinix.evalarm.prod.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.server.StandInServer;

/** The alarm's contacts tab: its contact lists as synced, a contact's details, calling a contact. */
@RunWith(AppTestRunner.class)
public class ContactsTabTest {

    /**
     * Assigned before each test and stopped after it.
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

    /** The tab's fragment of the given class, once it is shown. */
    private static <T extends Fragment> T tab(AlarmDetailsActivity a, Class<T> type) throws Exception {
        // Switches to the contacts tab first; the fragment is searched for only after that.
        AlarmDetailsTest.showTab(a, R.string.alarm_tab_contacts);
        // A one-element array, because the lambda cannot assign a local variable. When several
        // fragments match, the last one in the manager's list wins.
        Object[] found = new Object[1];
        assertTrue(Host.waitFor(() -> {
            // isResumed excludes fragments that have been added but are not yet on screen.
            for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.isResumed()) found[0] = f;
            return found[0] != null;
        }, 10000));
        // A failed wait stops at assertTrue, so the cast is reached only with a found fragment.
        return type.cast(found[0]);
    }

    /** Taps the row of list that shows text. */
    private static void tapRow(ListView list, String text) throws Exception {
        // Waits up to 10 s for the adapter to lay out at least one row.
        assertTrue(Host.waitFor(() -> list.getChildCount() > 0, 10000));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Screen.texts(row).contains(text)) {
                // The position adds the first visible position, because child index i counts only
                // the rows laid out on screen.
                list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Fails and lists the texts that were seen, so a missing row shows what was on screen
        // instead.
        throw new AssertionError(text + " not in " + Screen.texts(list));
    }

    /** The activities started (and not yet read), HomeActivity_ of the sign-in among them. */
    private static List<Intent> startedActivities() {
        List<Intent> out = new java.util.ArrayList<>();
        // Pulls intents until getNextStartedActivity returns null, which leaves the queue empty.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) out.add(i);
        return out;
    }

    @Test
    public void opensAListThenAContactAndDialsItsPhone() throws Exception {
        AlarmDetailsActivity a = AlarmDetailsTest.open("admin@example.com", "alm-3");
        DatabaseContactsListsListFragment lists = tab(a, DatabaseContactsListsListFragment.class);
        ListView listsView = lists.getView().findViewById(R.id.list);
        // Tapping the Notfallkontakte row opens that list in the contacts_list_dialog dialog.
        tapRow(listsView, "Notfallkontakte");
        // Both lists of alm-3 show, Behörden first.
        assertEquals(List.of("Behörden", "Notfallkontakte"), Screen.texts(listsView));

        DialogFragment list = AlarmDetailsTest.dialog(a, "contacts_list_dialog");
        tapRow(list.getView().findViewById(R.id.list), "Wache, Tom");
        DialogFragment details = AlarmDetailsTest.dialog(a, "contact_details");
        assertTrue(Screen.texts(details.getView()).containsAll(List.of("Sicherheitsdienst Nord", "wache@example.org", "+49 170 1234590")));

        TextView phone = details.getView().findViewById(R.id.profile_phone);
        // Discards the intents started so far, such as those from sign-in, so the next intent read
        // is the dial.
        startedActivities();
        ((Spanned) phone.getText()).getSpans(0, phone.length(), ClickableSpan.class)[0].onClick(phone);
        // Clicking the phone text's first ClickableSpan starts an ACTION_DIAL intent.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Uri.decode turns the encoded spaces back, so the number compares as shown.
        assertEquals("tel:+49 30 1234590", Uri.decode(dial.getDataString()));
    }

    @Test
    public void theOnlyListShowsRightAwayAndAContactWithoutPhoneHasNone() throws Exception {
        // Leaves alm-3 with the single list cl-2, so the tab opens DatabaseContactsListFragment
        // straight away.
        server.state().update("alarms", "alm-3", alarm -> {
            JsonArray only = new JsonArray();
            only.add("cl-2");
            alarm.add("contact_lists", only);
        });
        AlarmDetailsActivity a = AlarmDetailsTest.open("admin@example.com", "alm-3");
        DatabaseContactsListFragment list = tab(a, DatabaseContactsListFragment.class);
        assertEquals("Behörden", ((TextView) list.getView().findViewById(R.id.list_title)).getText().toString());
        tapRow(list.getView().findViewById(R.id.list), "Amt, Eva");

        DialogFragment details = AlarmDetailsTest.dialog(a, "contact_details");
        TextView phone = details.getView().findViewById(R.id.profile_phone);
        TextView mobile = details.getView().findViewById(R.id.profile_mobile);
        // A contact with no phone or mobile shows not_available in both fields.
        assertEquals(a.getString(R.string.not_available), phone.getText().toString());
        assertEquals(a.getString(R.string.not_available), mobile.getText().toString());
        startedActivities();
        phone.performClick();
        // Tapping the not_available phone starts no activity.
        assertEquals(List.of(), startedActivities());
    }

    /** A running alarm shared in from another location, with its contact lists (external and internal contacts) inlined. */
    private void shareAlarm(String id, String lists) {
        // Sets _external_alarms_support to true on the "location" entry, so shared alarms can be
        // added and loaded.
        server.state().update(null, "location", l -> l.addProperty("_external_alarms_support", true));
        // The id and the lists are inserted into the JSON without escaping, so they must not
        // contain quotes. The lists become encapsulated_entities.contact_lists, and the source
        // origin gives the contacts the location Plant South.
        server.state().add("external_alarms", JsonParser.parseString("{\"id\":\"" + id + "\",\"alarm_type\":\"7000000000\","
                + "\"alarm_category\":\"alarm\",\"title\":\"\",\"message\":\"Fire next door\",\"current_status\":1,\"initiator\":\"usr-user\","
                + "\"location\":\"loc-south\",\"initiator_info\":{\"first_name\":\"Sven\",\"last_name\":\"Süd\",\"location_name\":\"Plant South\"},"
                + "\"encapsulated_entities\":{\"alarm_type\":{\"id\":\"7000000000\",\"category\":\"alarm\","
                + "\"name\":{\"en\":\"Fire\"}},\"source_origin\":{\"id\":\"loc-south\",\"name\":\"Plant South\"},\"contact_lists\":[" + lists + "]}}").getAsJsonObject());
    }

    /**
     * One list with one external contact (with phone) and one internal contact. Two shared alarms
     * use it.
     */
    private static final String BRIGADE = "{\"id\":\"xcl-1\",\"name\":\"Werkfeuerwehr Süd\",\"sort_key\":1,\"contacts_count\":1,"
            + "\"external_contacts\":[{\"id\":\"xct-1\",\"first_name\":\"Karl\",\"last_name\":\"Kran\",\"phone\":\"+49 89 555100\"}],"
            + "\"internal_contacts\":[{\"id\":\"usr-user\",\"first_name\":\"Ulf\",\"last_name\":\"User\"}]}";

    @Test
    public void aSharedAlarmShowsTheContactListsItCarries() throws Exception {
        // ext-1 carries three lists. xcl-3 has neither contacts nor counts.
        shareAlarm("ext-1", BRIGADE + ",{\"id\":\"xcl-2\",\"name\":\"Leitung Süd\",\"sort_key\":2,\"users_count\":1,"
                + "\"internal_contacts\":[{\"id\":\"xu-1\",\"first_name\":\"Sara\",\"last_name\":\"Süd\"}]},"
                + "{\"id\":\"xcl-3\",\"name\":\"Leer\",\"sort_key\":3}");
        // ext-2 carries only BRIGADE, so its tab shows that list's contacts directly.
        shareAlarm("ext-2", BRIGADE);
        AlarmDetailsActivity a = AlarmDetailsTest.open("admin@example.com", "ext-1");
        ListView lists = tab(a, ArrayContactsListsListFragment.class).getView().findViewById(R.id.list);
        tapRow(lists, "Werkfeuerwehr Süd");
        // the empty list is left out
        assertEquals(List.of("Leitung Süd", "Werkfeuerwehr Süd"), Screen.texts(lists));
        ListView contacts = AlarmDetailsTest.dialog(a, "contacts_list_dialog").getView().findViewById(R.id.list);
        // External and internal contacts both appear, each as "Last, First".
        assertTrue(Host.waitFor(() -> Screen.texts(contacts).containsAll(List.of("Kran, Karl", "User, Ulf")), 5000));

        // with one list, the tab shows its contacts
        AlarmDetailsActivity b = Robolectric.buildActivity(AlarmDetailsActivity_.class,
                AlarmDetailsActivity_.intent(a).alarmId("ext-2").get()).setup().get();
        // With one list, the tab's fragment is ArrayContactsListsFragment instead of the list of
        // lists.
        ArrayContactsListsFragment list = tab(b, ArrayContactsListsFragment.class);
        TextView title = list.getView().findViewById(R.id.list_title);
        // The title is filled in later, so the test waits up to 5 s for it.
        assertTrue(Host.waitFor(() -> title.getText().toString().equals("Werkfeuerwehr Süd"), 5000));
        tapRow(list.getView().findViewById(R.id.list), "Kran, Karl");
        // the contact's location is the sharing location's
        assertTrue(Screen.texts(AlarmDetailsTest.dialog(b, "contact_details").getView()).containsAll(List.of("+49 89 555100", "Plant South")));
    }

    @Test
    public void aListOfSectorInsidersOnlyIsShownWithItsPeople() throws Exception {
        // xcl-4 and xcl-5 have counts but no inline contacts. xcl-6 has sector_insiders_count 2
        // and two external contacts. xcl-7 has nothing.
        shareAlarm("ext-3", "{\"id\":\"xcl-4\",\"name\":\"Werkfeuerwehr Ost\",\"sort_key\":1,\"contacts_count\":2,\"users_count\":1},"
                + "{\"id\":\"xcl-5\",\"name\":\"Behoerden Ost\",\"sort_key\":2,\"contacts_count\":1},"
                + "{\"id\":\"xcl-6\",\"name\":\"Ortskundige Halle 4\",\"sort_key\":3,\"sector_insiders_count\":2,\"external_contacts\":["
                + "{\"id\":\"xsi-1\",\"first_name\":\"Ida\",\"last_name\":\"Ort\"},{\"id\":\"xsi-2\",\"first_name\":\"Jan\",\"last_name\":\"Kund\"}]},"
                + "{\"id\":\"xcl-7\",\"name\":\"Reserve\",\"sort_key\":4}");
        AlarmDetailsActivity a = AlarmDetailsTest.open("admin@example.com", "ext-3");
        ListView lists = tab(a, ArrayContactsListsListFragment.class).getView().findViewById(R.id.list);
        tapRow(lists, "Ortskundige Halle 4");
        // Three lists are shown in this order, and Reserve is not among them.
        assertEquals(List.of("Ortskundige Halle 4", "Behoerden Ost", "Werkfeuerwehr Ost"), Screen.texts(lists));
        ListView people = AlarmDetailsTest.dialog(a, "contacts_list_dialog").getView().findViewById(R.id.list);
        // The two sector insiders are listed as "Last, First", Kund before Ort.
        assertTrue(Host.waitFor(() -> Screen.texts(people).equals(List.of("Kund, Jan", "Ort, Ida")), 5000));
    }
}
