/*
 * Tests announcements end to end: the home screen's unread badge, the list screen, the creation
 * wizard sending a new announcement to the server, and the details screen's tab of users who read
 * it. A second user's read confirmation is sent straight to the server over HTTP, so the app only
 * learns of it through sync. The server is started inside the test and stopped in its finally
 * block, because this class has no setup or teardown methods.
 */
package com.gardevo.eva.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gardevo.eva.fragments.AlarmsListFragment;
import com.gardevo.eva.fragments.HomeTest;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.Screen;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telrinix.evalarm.prod.R;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StandInServer;

@RunWith(AppTestRunner.class)
public class AnnouncementsTest {

    /** A second user's app confirms reading the announcement on the tenant server. */
    private static void readAs(StandInServer server, String email, String id) throws Exception {
        // Opens a session for that user directly in server state, then sends the PATCH with that
        // session's id in the header, the way the app would.
        String session = server.state().openSession(server.state().userByEmail(email), null).get("id").getAsString();
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url() + "/api/v1/alarms/" + id + "/read_confirmations"))
                .header("X-EVALARM-API-SESSION", session).header("Content-Type", "application/json")
                .method("PATCH", HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
        // 204 (no content) is the only response accepted.
        assertEquals(204, r.statusCode());
    }

    @Test
    public void anAnnouncementMadeInTheAppReachesTheServerAndShowsItsReaders() throws Exception {
        StandInServer server = Host.startServer();
        try {
            // the seeded announcement not yet read by the admin: the home screen's badge counts it
            server.state().update("alarms", "alm-2", a -> {
                JsonArray readers = new JsonArray();
                readers.add("usr-user");
                a.add("_read_by", readers);
            });
            Activity home = HomeTest.home("admin@example.com");
            assertEquals("1", ((TextView) home.findViewById(R.id.announcements_counter)).getText().toString());
            home.findViewById(R.id.btn_announcements_view).performClick();
            AlarmsListActivity lists = Robolectric.buildActivity(AlarmsListActivity_.class, shadowOf(home).getNextStartedActivity()).setup().get();
            Host.runRequestedSyncs();
            // Waits up to 10 s for the screen title and the seeded announcement.
            assertTrue(Host.waitFor(() -> Screen.texts(lists).containsAll(java.util.List.of("Announcements", "Brandschutzübung")), 10000));

            lists.findViewById(R.id.alarms_list_add_alarm).performClick();
            // Lets the main looper run for 200 ms so the add button's click has started the
            // wizard.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent create = shadowOf(lists).getNextStartedActivity();
            // The list passes is_announcements, which the wizard relies on.
            assertTrue(create.getBooleanExtra("is_announcements", false));
            AlarmCreateActivity wizard = Robolectric.buildActivity(AlarmCreateActivity.class, create).setup().get();
            assertTrue(Host.waitFor(() -> wizard.findViewById(R.id.title_text) != null, 5000));
            // the type is the one announcement type: the wizard opens on its title and message
            assertEquals(3, wizard.mPagerAdapter.getCount());
            ((EditText) wizard.findViewById(R.id.title_text)).setText("Drill on Friday");
            ((EditText) wizard.findViewById(R.id.message_text)).setText("Meet at the gate");
            // A plain tap on forward moves on from the text page; a long press on forward then
            // asks for confirmation, and its positive button sends the announcement.
            wizard.findViewById(R.id.button_bar_forward).performClick();
            Host.idle();
            wizard.findViewById(R.id.button_bar_forward).performLongClick();
            Host.idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The wizard finishing means sending is done; the sync below then settles server state
            // before it is searched.
            assertTrue(Host.waitFor(wizard::isFinishing, 5000));
            Host.runRequestedSyncs();
            // Matches by title and only among alarms that have one; orElse(null) lets
            // assertNotNull report a missing announcement.
            JsonObject made = server.state().all("alarms").stream().filter(x -> x.has("title") && "Drill on Friday".equals(x.get("title").getAsString()))
                    .findFirst().orElse(null);
            assertNotNull(made);
            assertEquals("announcement", made.get("alarm_category").getAsString());
            assertEquals("Meet at the gate", made.get("message").getAsString());

            // Confirmed as the plain user, so the admin, as its author, and that user are both
            // readers.
            readAs(server, "user@example.com", made.get("id").getAsString());
            ViewPager pager = lists.findViewById(R.id.pager);
            AlarmsListFragment page = (AlarmsListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0);
            ListView list = page.list;
            // Tab 0 shows two rows: the seeded announcement and the new one.
            assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 5000));
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Screen.texts(list.getChildAt(i)).contains("Drill on Friday")) list.performItemClick(list.getChildAt(i), i, i);
            }
            AlarmDetailsActivity details = Robolectric.buildActivity(AlarmDetailsActivity_.class, shadowOf(lists).getNextStartedActivity()).setup().get();
            ((TabHost) details.findViewById(android.R.id.tabhost)).setCurrentTabByTag(details.getString(R.string.alarm_tab_user));
            assertTrue(Host.waitFor(() -> Screen.texts(details).contains("User, Ulf"), 10000));

            // the admin has read his own one now, not the seeded one: "hide read" keeps only that
            Host.runRequestedSyncs();
            // "Hide read" drops the new announcement, which the admin has read, and keeps the
            // seeded one, which he has not.
            lists.findViewById(R.id.read_switch).performClick();
            assertTrue(Host.waitFor(() -> Screen.texts(list).contains("Brandschutzübung") && !Screen.texts(list).contains("Drill on Friday"), 5000));
        } finally {
            server.stop();
        }
    }
}
