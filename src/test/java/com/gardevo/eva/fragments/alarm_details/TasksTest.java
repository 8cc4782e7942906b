/*
 * Drives the alarm details screen's tasks tab through its UI and checks both the task progress the
 * server records and what the screen shows afterwards. Each test starts its own server before it
 * runs and stops it afterwards, so the records that progress() reads belong to that test only.
 * openTasks opens alarm alm-3 and waits for a known task title. mark and openTask then find a row
 * in the TaskItemsFragment list, tap it and act in the task's dialog. Several checks advance the
 * main looper by five seconds so that the tab reloads and shows changes made on the server.
 */
package com.gardevo.eva.fragments.alarm_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gardevo.eva.activities.AlarmDetailsActivity;
import com.gardevo.eva.activities.TaskDocumentActivity;
import com.gardevo.eva.activities.TaskDocumentActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.tasks.DbTaskInProgress;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.Screen;
import com.gardevo.eva.widgets.CommentListCell;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telrinix.evalarm.prod.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import standin.server.StandInServer;

/** The alarm's tasks tab: tasks done and undone, sent through the app's queue of task changes. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TasksTest {

    /**
     * Assigned anew before each test; progress() reads the task records from its state.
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
     * Signs in as the administrator, opens alm-3 and switches to the tasks tab. It returns only
     * after the first task's title is on screen, so callers do not search for rows before the
     * first load. The test fails after 10 s without that title.
     */
    private static AlarmDetailsActivity openTasks() throws Exception {
        AlarmDetailsActivity a = AlarmDetailsTest.open("admin@example.com", "alm-3");
        AlarmDetailsTest.showTab(a, R.string.alarm_tab_tasks);
        assertTrue(Host.waitFor(() -> Screen.texts(a).contains("Brief the fire brigade"), 10000));
        return a;
    }

    /** Taps the task in the list and its "mark as done / not done" button; undoing asks for a reason. */
    private static void mark(AlarmDetailsActivity a, String task, String reason) throws InterruptedException {
        openTask(a, task).findViewById(R.id.mark_as_done).performClick();
        // A null reason means the tap marks the task done and no dialog is looked for. Otherwise
        // the latest dialog is taken as the reason prompt, and its comment is filled in before its
        // button is pressed.
        if (reason != null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.comment)).setText(reason);
            dialog.findViewById(R.id.btn).performClick();
        }
        // Waits a fixed 1.5 s, because the condition never holds and the result is ignored, so the
        // change can reach the server before the next tap.
        Host.waitFor(() -> false, 1500);
    }

    /**
     * Taps the task's row once the list shows it and returns the view of the task's dialog; the
     * list reloads while the tab loads, so a tap that met the old rows is made again.
     */
    private static View openTask(AlarmDetailsActivity a, String task) throws InterruptedException {
        // Runs up to three rounds. In each round it waits up to 10 s for a matching row, taps it,
        // and returns the view once the task_list_item_dialog fragment is there. After three
        // rounds without a dialog the test fails.
        for (int tap = 0; tap < 3; tap++) {
            assertTrue(task, Host.waitFor(() -> {
                for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                    // Fragments other than task lists, and task lists without a view yet, are
                    // skipped.
                    if (!(f instanceof TaskItemsFragment) || f.getView() == null) continue;
                    ExpandableListView list = f.getView().findViewById(R.id.list);
                    // Only rows currently laid out as children are searched, so a task scrolled
                    // out of view would not be found.
                    for (int i = 0; i < list.getChildCount(); i++) {
                        TextView title = list.getChildAt(i).findViewById(R.id.title);
                        if (title != null && title.getText().toString().equals(task)) {
                            // performItemClick and getItemIdAtPosition take the flat adapter
                            // position, which the list derives from the child view. The child
                            // index alone would differ once the list scrolls.
                            int position = list.getPositionForView(list.getChildAt(i));
                            list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                            return true;
                        }
                    }
                }
                return false;
            }, 10000));
            DialogFragment dialog = AlarmDetailsTest.dialog(a, "task_list_item_dialog");
            if (dialog != null) return dialog.getView();
        }
        throw new AssertionError("no dialog for " + task);
    }

    /**
     * Records are keyed by alarm, list and task, for example "alm-3/tl-1/t-1". Callers wait for a
     * non-null record before reading from it.
     */
    private JsonObject progress(String task) {
        return server.state().find("task_process", "alm-3/tl-1/" + task);
    }

    @Test
    public void completesTwoTasksUndoesOneWithAReasonAndOpensATaskDocument() throws Exception {
        AlarmDetailsActivity a = openTasks();
        mark(a, "Brief the fire brigade", null);
        mark(a, "Check the assembly point", null);
        mark(a, "Brief the fire brigade", "Tor 2 nicht besetzt");

        // The third mark undoes t-1, so the wait ends when t-1 reads not done, while t-2 keeps the
        // done state from the second mark. Index 1 of t-1's statuses must be the undo, carrying
        // the exact reason.
        assertTrue(Host.waitFor(() -> progress("t-1") != null && !progress("t-1").get("done").getAsBoolean(), 10000));
        assertTrue(progress("t-2").get("done").getAsBoolean());
        JsonArray statuses = progress("t-1").getAsJsonArray("statuses");
        assertEquals("undone", statuses.get(1).getAsJsonObject().get("action").getAsString());
        assertEquals("Tor 2 nicht besetzt", statuses.get(1).getAsJsonObject().get("message").getAsString());
        // the tab polls the server's progress every 5 s: the reason and who undid it come back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The reason and the task_undone_by line with the undoing user's name must both appear.
        // The 15 s limit covers the reload and its redraw.
        assertTrue(Host.waitFor(() -> Screen.texts(a).containsAll(List.of("Tor 2 nicht besetzt",
                a.getString(R.string.task_undone_by, "Anna Admin"))), 15000));

        // the task's document opens in the PDF view
        openTask(a, "Brief the fire brigade").findViewById(R.id.button_bar_search).performClick();
        // The search button of the task dialog must have started an activity. Its intent is
        // replayed through TaskDocumentActivity_ so the document loads as it would in the app.
        Intent next = shadowOf(a).getNextStartedActivity();
        TaskDocumentActivity doc = Robolectric.buildActivity(TaskDocumentActivity_.class, next).setup().get();
        // The document counts as open once the pdf view is visible and reports exactly one page.
        assertTrue(Host.waitFor(() -> doc.findViewById(R.id.pdf_view).isShown() && doc.m_doc.GetPageCount() == 1, 10000));
    }

    @Test
    public void undoingNeedsAReasonAndBothChangesLeaveTheQueueInOrder() throws Exception {
        AlarmDetailsActivity a = openTasks();
        mark(a, "Check the assembly point", null);
        // A second tap on the now-done task opens the reason prompt instead of sending a change at
        // once.
        openTask(a, "Check the assembly point").findViewById(R.id.mark_as_done).performClick();
        Dialog reason = ShadowDialog.getLatestDialog();
        View undo = reason.findViewById(R.id.btn);
        // Undo stays disabled while the reason is empty and also for whitespace alone, so a reason
        // needs at least one non-blank character.
        assertFalse(undo.isEnabled());
        ((EditText) reason.findViewById(R.id.comment)).setText("   ");
        assertFalse(undo.isEnabled());
        ((EditText) reason.findViewById(R.id.comment)).setText("Doch nicht");
        undo.performClick();

        // Both changes must reach t-2 as two statuses kept in the order they were made: done
        // first, then undone.
        assertTrue(Host.waitFor(() -> progress("t-2") != null && progress("t-2").getAsJsonArray("statuses").size() == 2, 10000));
        JsonArray statuses = progress("t-2").getAsJsonArray("statuses");
        assertEquals("done", statuses.get(0).getAsJsonObject().get("action").getAsString());
        assertEquals("undone", statuses.get(1).getAsJsonObject().get("action").getAsString());
        // the queued change leaves once the server's answer is back
        assertTrue(Host.waitFor(() -> {
            try {
                // DbTaskInProgress holds the local queue of task changes, and a count of zero
                // means every queued change is gone. A SQLException cannot leave the lambda, so it
                // fails the test as an AssertionError.
                return EVApplication.mInstance.getDatabaseHelper().getDao(DbTaskInProgress.class).countOf() == 0;
            } catch (java.sql.SQLException e) {
                throw new AssertionError(e);
            }
        }, 10000));
    }

    @Test
    public void theInfoIconShowsTheHistoryOfATaskUndoneWithAReason() throws Exception {
        AlarmDetailsActivity a = openTasks();
        mark(a, "Check the assembly point", null);
        mark(a, "Check the assembly point", "Sturmwarnung, Fenster bleiben zu");
        // Two statuses on t-2 show that both the mark and the undo reached the server before the
        // reload is forced.
        assertTrue(Host.waitFor(() -> progress("t-2") != null && progress("t-2").getAsJsonArray("statuses").size() == 2, 10000));
        // the tab's poll brings the comments back, and with them the task's info icon
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A one-element array lets the lambda hand the found icon out, because a local variable it
        // captures must stay effectively final.
        View[] info = new View[1];
        assertTrue(Host.waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                ViewGroup list = f instanceof TaskItemsFragment && f.getView() != null ? f.getView().findViewById(R.id.list) : null;
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    TextView title = list.getChildAt(i).findViewById(R.id.title);
                    View icon = list.getChildAt(i).findViewById(R.id.info);
                    // The icon is taken only from the matching row and only while shown; if
                    // several rows matched, the last one would win.
                    if (title != null && title.getText().toString().equals("Check the assembly point") && icon.isShown()) info[0] = icon;
                }
            }
            return info[0] != null;
        }, 15000));
        info[0].performClick();
        // The info tap must open the fragment tagged "task comment", whose list holds one row per
        // status, hence two rows here.
        ListView rows = AlarmDetailsTest.dialog(a, "task comment").getView().findViewById(R.id.list);
        assertTrue(Host.waitFor(() -> rows.getChildCount() == 2, 5000));
        // The rows must carry the complete and reset labels, with the reason shown through the
        // comentar format.
        assertTrue(Screen.texts(rows).containsAll(List.of(a.getString(R.string.task_list_complete), a.getString(R.string.task_list_reseted),
                a.getString(R.string.comentar, "Sturmwarnung, Fenster bleiben zu"))));
        for (int i = 0; i < 2; i++) {
            CommentListCell row = (CommentListCell) rows.getChildAt(i);
            // Each row's date must end in a time of day, such as "14:05".
            assertTrue(row.date.getText().toString().matches(".*\\d\\d:\\d\\d"));
            assertEquals("Anna Admin", row.userName.getText().toString());
            // Each of the four fields is either gone or has room for its content at the 411 x 891
            // dp screen size set on the class.
            for (View v : List.of(row.status, row.date, row.message, row.userName)) assertTrue(v.getVisibility() == View.GONE || Screen.hasRoom(v));
            // one's own comment stands on the right
            ViewGroup.MarginLayoutParams card = (ViewGroup.MarginLayoutParams) row.card.getLayoutParams();
            assertTrue(card.getMarginStart() > card.getMarginEnd());
        }
    }

    @Test
    public void severalListsAreListedWithoutTheOneThatHasNoTasks() throws Exception {
        // Alarm alm-4 has several task lists. Once two of their names are shown, the list named
        // Follow-up must not be.
        AlarmDetailsActivity a = AlarmDetailsTest.open("admin@example.com", "alm-4");
        AlarmDetailsTest.showTab(a, R.string.alarm_tab_tasks);
        assertTrue(Host.waitFor(() -> Screen.texts(a).containsAll(List.of("Evacuation", "Patrol")), 10000));
        assertFalse(Screen.texts(a).contains("Follow-up"));
    }
}
