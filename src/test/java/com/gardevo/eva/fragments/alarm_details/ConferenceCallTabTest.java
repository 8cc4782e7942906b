package com.gardevo.eva.fragments.alarm_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gardevo.eva.activities.AlarmDetailsActivity;
import com.gardevo.eva.fragments.ProfileEditDialogFragment;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.Screen;
import com.google.gson.JsonArray;
import com.telrinix.evalarm.prod.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.server.StandInServer;

/** The alarm's conference call tab: members called in through the server, the call as the telco API has it. */
@RunWith(AppTestRunner.class)
public class ConferenceCallTabTest {

    /**
     * Assigned before each test and stopped after it; inCall and the setup of each test read and
     * change its state.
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

    /**
     * Opens alm-3 as the given user, switches to the telco tab and waits up to 10 s for the absent
     * counter to read (2/2). The hidden call time then confirms that each test starts with no
     * conference.
     */
    private static AlarmDetailsActivity openTelcoTab(String email) throws Exception {
        AlarmDetailsActivity a = AlarmDetailsTest.open(email, "alm-3");
        AlarmDetailsTest.showTab(a, R.string.alarm_tab_telco);
        // no call yet: both receivers are absent
        assertTrue(Host.waitFor(() -> count(a, R.string.absent).equals("(2/2)"), 10000));
        assertFalse(a.findViewById(R.id.call_time).isShown());
        return a;
    }

    /** The counter shown before a member group's title. */
    private static String count(AlarmDetailsActivity a, int group) {
        List<String> texts = Screen.texts(a);
        // indexOf gives -1 when the title is not on screen, and index 0 has no text before it, so
        // both cases return "". Example: texts [..., "(2/2)", "Absent", ...] give "(2/2)".
        int i = texts.indexOf(a.getString(group));
        return i > 0 ? texts.get(i - 1) : "";
    }

    /** The numbers in alm-3's conference at the telco API (null: no call). */
    private String inCall() {
        // The alarm record's _conference object stands for the call at the telco API; when it is
        // missing there is no call.
        var conference = server.state().find("alarms", "alm-3").getAsJsonObject("_conference");
        // The members array is returned as JSON text, so tests compare exact strings, order
        // included.
        return conference == null ? null : conference.getAsJsonArray("members").toString();
    }

    /** Time passes: the tab reloads the members every 5 s. */
    private static boolean reloaded(AlarmDetailsActivity a, String inCall) throws InterruptedException {
        // Advances the main looper's clock by 5 s so the tab's scheduled reload runs, then waits
        // up to 10 s for the participant counter to match.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return Host.waitFor(() -> count(a, R.string.participant).equals(inCall), 10000);
    }

    private static void yes() {
        // Confirms the most recent alert dialog; it must be called after that dialog is shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addsTwoMembersWhomTheTabThenListsInTheCall() throws Exception {
        AlarmDetailsActivity a = openTelcoTab("admin@example.com");
        a.findViewById(R.id.add_member).performClick();
        DialogFragment users = AlarmDetailsTest.dialog(a, "userListDialog");
        RecyclerView list = users.getView().findViewById(R.id.user_list_recycler_view);
        // Lets the recycler view load and lay out its rows before they are counted.
        Host.idle();
        // Picks every listed user, so both members' numbers reach the call.
        for (int i = 0; i < list.getChildCount(); i++) list.getChildAt(i).findViewById(R.id.click_area).performClick();
        users.getView().findViewById(R.id.apply).performClick();
        yes();

        assertTrue(Host.waitFor(() -> inCall() != null, 10000));
        assertEquals("[\"+49 30 1234560\",\"+49 170 1234561\"]", inCall());
        // After the reload, both receivers count as participants.
        assertTrue(reloaded(a, "(2/2)"));
        assertTrue(a.findViewById(R.id.call_time).isShown());
    }

    @Test
    public void joinsWithOwnNumberThenEndsTheCallForAll() throws Exception {
        AlarmDetailsActivity a = openTelcoTab("admin@example.com");
        a.findViewById(R.id.join).performClick();
        AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation shows the signed-in admin's own number, formatted into the join_telco
        // string.
        assertEquals(a.getString(R.string.join_telco, "+49 30 1234560"), shadowOf(join).getMessage().toString());
        yes();
        assertTrue(Host.waitFor(() -> inCall() != null, 10000));
        assertEquals("[\"+49 30 1234560\"]", inCall());
        assertTrue(reloaded(a, "(1/2)"));
        // in the call already: no second join
        assertFalse(a.findViewById(R.id.join).isShown());
        // "add member" offers only the member who is not in the call
        a.findViewById(R.id.add_member).performClick();
        DialogFragment users = AlarmDetailsTest.dialog(a, "userListDialog");
        RecyclerView list = users.getView().findViewById(R.id.user_list_recycler_view);
        Host.idle();
        // Only one row is left: the member who is not yet in the call.
        assertEquals(1, list.getChildCount());
        // Closed without pressing apply.
        users.dismiss();

        a.findViewById(R.id.stop_telco).performClick();
        yes();
        // Ending the call removes _conference. After the reload, the counter reads (0/2), the call
        // time is hidden and join is shown again.
        assertTrue(Host.waitFor(() -> inCall() == null, 10000));
        assertTrue(reloaded(a, "(0/2)"));
        assertFalse(a.findViewById(R.id.call_time).isShown());
        assertTrue(a.findViewById(R.id.join).isShown());
    }

    @Test
    public void aUserWithoutCallTypeIsSentToTheProfileAndCannotBeCalledIn() throws Exception {
        // Sets call_type to 0 for usr-user on the server before the tab loads, which makes the tab
        // show call_type_missing.
        server.state().update("users", "usr-user", u -> u.getAsJsonObject("settings").addProperty("call_type", 0));
        AlarmDetailsActivity a = openTelcoTab("user@example.com");
        assertTrue(a.findViewById(R.id.call_type_missing).isShown());

        // picked in "add member": refused
        a.findViewById(R.id.add_member).performClick();
        DialogFragment users = AlarmDetailsTest.dialog(a, "userListDialog");
        RecyclerView list = users.getView().findViewById(R.id.user_list_recycler_view);
        Host.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the row named "User, Ulf" is tapped. The toast, and the empty conference after
            // apply, show that this pick was refused.
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals("User, Ulf")) {
                list.getChildAt(i).findViewById(R.id.click_area).performClick();
            }
        }
        assertEquals(a.getString(R.string.no_call_type_set), ShadowToast.getTextOfLatestToast());
        users.getView().findViewById(R.id.apply).performClick();
        Host.idle();
        assertNull(inCall());

        // joining leads to the profile
        a.findViewById(R.id.join).performClick();
        assertEquals(a.getString(R.string.no_call_type_set), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        // Confirming the join dialog opens the profile editor, filled with the user's own last
        // name.
        ProfileEditDialogFragment profile = (ProfileEditDialogFragment) AlarmDetailsTest.dialog(a, "profile_edit_dialog");
        assertEquals("User", ((TextView) profile.getView().findViewById(R.id.lastname_edit)).getText().toString());
        assertNull(inCall());
    }
}
