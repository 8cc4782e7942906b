/*
 * Tests of the fire department plan and route map tabs, which show PDFs with the radaee library,
 * on the fixed screen size set by the @Config qualifiers. tab waits for a fragment of a given
 * class that has a view. text reads the text of a document's first page. tap sends a down/up touch
 * pair to a view. The tests go through a plan, its detailed map and both sides of a route map, and
 * check a plan whose file the server cannot supply.
 */
package com.gardevo.eva.fragments.alarm_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.gardevo.eva.activities.AlarmDetailsActivity;
import com.gardevo.eva.activities.AlarmDetailsActivity_;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.Screen;
import com.gardevo.eva.host.SignIn;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.google.gson.JsonObject;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.telrinix.evalarm.prod.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/** The alarm's fire department plan with its detailed maps, and its route maps, in the PDF view. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlansAndMapsTest {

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

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(AlarmDetailsActivity a, Class<T> type) throws InterruptedException {
        Object[] found = new Object[1];
        Host.waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        }, 5000);
        return (T) found[0];
    }

    private static String text(Document doc) {
        // Reads only page 0. ObjsGetString from 0 to the page's character count returns all of
        // that page's text.
        Page page = doc.GetPage(0);
        return page.ObjsGetString(0, page.ObjsGetCharCount());
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down and up events land on the same point 50 ms apart, so the view receives a tap at
        // (x, y).
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void showsThePlanItsDetailedMapAndBothSidesOfTheRouteMap() throws Exception {
        // the first sync stores the user's roles; the route maps they allow come with the next sync
        SignIn.as("demo", "admin@example.com", "secret");
        Host.runRequestedSyncs();
        // forceSync requests the second sync, which runRequestedSyncs then performs.
        SyncAdapter.forceSync(RuntimeEnvironment.getApplication(), "", "test");
        Host.runRequestedSyncs();
        AlarmDetailsActivity a = Robolectric.buildActivity(AlarmDetailsActivity_.class,
                AlarmDetailsActivity_.intent(RuntimeEnvironment.getApplication()).alarmId("alm-3").get()).setup().get();
        AlarmDetailsTest.showTab(a, R.string.alarm_tab_fd_plan);
        FireDepartmentTabFragment plan = tab(a, FireDepartmentTabFragment.class);
        // The plan counts as loaded once its PDF view is shown and its document has exactly one
        // page.
        assertTrue(Host.waitFor(() -> plan.pdfView.isShown() && plan.mDocument.GetPageCount() == 1, 10000));

        // a tap in the plan's top-left cell (2 x 2) opens the detailed map placed there
        tap(plan.pdfView, 5, 5);
        DetailedMapsDialogFragment detail = (DetailedMapsDialogFragment) AlarmDetailsTest.dialog(a, "detailed_map_dialog");
        // The detailed map placed in that cell is titled Erdgeschoss.
        assertEquals("Erdgeschoss", detail.title.getText().toString());
        assertTrue(Host.waitFor(() -> detail.pdfView.isShown() && detail.mDocument.GetPageCount() == 1, 10000));
        detail.buttonBarClose.performClick();

        AlarmDetailsTest.showTab(a, R.string.alarm_tab_route_maps);
        RouteMapsFragment route = tab(a, RouteMapsFragment.class);
        assertTrue(Host.waitFor(() -> route.pdfView.isShown() && route.mDocument.GetPageCount() == 1, 10000));
        assertTrue(Screen.texts(a).contains("Anfahrt Halle A"));
        // Keeps the front side's text, so the wait below can tell when another document replaces
        // it.
        String front = text(route.mDocument);
        route.backSite.performClick();
        // Waits up to 10 s for the text to change, which means the back side has been loaded.
        assertTrue(Host.waitFor(() -> route.pdfView.isShown() && !text(route.mDocument).equals(front), 10000));
        assertTrue(text(route.mDocument).contains("Rueckseite"));
    }

    @Test
    public void aPlanWithoutItsFileShowsThatNoPlanIsAvailable() throws Exception {
        // the building's plan is one the server has no file for: its download fails
        JsonObject missing = server.state().find("fire_department_plans", "fdp-1").deepCopy();
        // A copy of fdp-1 under the new id fdp-9, with default false, so only bs-1's reference
        // below selects it.
        missing.addProperty("id", "fdp-9");
        missing.addProperty("default", false);
        server.state().add("fire_department_plans", missing);
        // Points building sector bs-1 at fdp-9, whose file the server does not have.
        server.state().update("building_sectors", "bs-1", bs -> bs.addProperty("fire_department_plan", "fdp-9"));

        AlarmDetailsActivity a = AlarmDetailsTest.open("admin@example.com", "alm-3");
        AlarmDetailsTest.showTab(a, R.string.alarm_tab_fd_plan);
        FireDepartmentTabFragment plan = tab(a, FireDepartmentTabFragment.class);
        assertTrue(Host.waitFor(() -> Screen.texts(a).contains(a.getString(R.string.fire_department_plan_na)), 10000));
        assertEquals("fdp-9", plan.fdPlan.id);
        // The failed download leaves the plan with a document of zero pages.
        assertEquals(0, plan.mDocument.GetPageCount());
    }
}
