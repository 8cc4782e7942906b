/*
 * Tests the documents screen: opening on a grid of document groups, opening each document by its
 * kind (PDF, web page, video link, a file that can't open, a URL to a missing PDF), searching
 * within a group, and switching to the plans tab. home signs in and opens the home screen; open
 * and back move in and out of a document, each followed by a fixed pause so loading can finish.
 * Fields hold the server, stopped after each test, and the documents activity that the helpers act
 * on.
 */
package com.gardevo.eva.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.gardevo.eva.database.model.documents.DbDocumentFile;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.Screen;
import com.gardevo.eva.host.SignIn;
import com.telrinix.evalarm.prod.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

@RunWith(AppTestRunner.class)
public class DocumentGroupActivityTest {
    private StandInServer server;
    private Activity documents;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in, runs the syncs (the first one's and the home screen's) and opens the home screen from the app's own intent. */
    public static Activity home() throws Exception {
        // Public and static: any test can reach a signed-in home screen this way.
        Application app = RuntimeEnvironment.getApplication();
        SignIn.as("demo", "user@example.com", "secret");
        Host.runRequestedSyncs();
        Intent home = null;
        // Drains every activity the sign-in started and keeps the last home-screen intent,
        // skipping other screens and intents without a component.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(HomeActivity_.class.getName())) home = i;
        }
        Activity screen = Robolectric.buildActivity(HomeActivity_.class, home).setup().get();
        Host.runRequestedSyncs();
        // waitFor with a never-true condition pauses a full second for the home screen's syncs.
        Host.waitFor(() -> false, 1000);
        return screen;
    }

    /** Taps the document of that name in the list and lets it load. */
    private void open(String name) throws InterruptedException {
        ListView list = documents.findViewById(R.id.document_list);
        // Searches adapter items, not child views, so a row that is off screen is found too. Every
        // item with that name is tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((DbDocumentFile) list.getAdapter().getItem(i)).name)) {
                // getView with no view to reuse builds a fresh row view for the click.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // A fixed 2 s pause, since documents load in the background.
        Host.waitFor(() -> false, 2000);
    }

    private void back() throws InterruptedException {
        // The left action bar button leaves the open document and returns to the list.
        documents.findViewById(R.id.action_bar_menu_left).performClick();
        Host.waitFor(() -> false, 500);
    }

    @Test
    public void documentsOpenByTheirKind() throws Exception {
        server = Host.startServer();
        // a second info group: the screen opens on the group grid
        server.state().add("document_groups", com.google.gson.JsonParser.parseString("{\"shared\":false,\"document_ids\":[\"doc-2\"],\"icon\":\"house\","
                + "\"group_type\":\"info\",\"sort_key\":3,\"short_key\":\"EV\",\"name\":{\"en\":\"Evacuation\"},\"descr\":{}}").getAsJsonObject());
        // a link to a PDF that the viewer can't open
        server.state().add("documents", com.google.gson.JsonParser.parseString("{\"id\":\"doc-6\",\"mimetype\":\"text/html\",\"document_type\":\"url\",\"url\":\""
                + server.url() + "/missing.pdf\",\"location\":\"loc-demo\",\"sort_key\":6,\"files_in_langs\":[],\"group_ids\":[\"dg-1\"],"
                + "\"name\":{\"en\":\"Site plan\"},\"descr\":{\"en\":\"\"}}").getAsJsonObject());
        // Adds the new document to group dg-1 so it is listed alongside the others in that group.
        server.state().update("document_groups", "dg-1", g -> g.getAsJsonArray("document_ids").add("doc-6"));
        Activity home = home();
        home.findViewById(R.id.btn_documents).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        documents = Robolectric.buildActivity(DocumentGroupActivity_.class, next).setup().get();
        android.widget.GridView groups = documents.findViewById(R.id.group_list);
        // Waits until the grid is shown with both groups.
        assertTrue(Host.waitFor(() -> groups.isShown() && groups.getAdapter().getCount() == 2, 5000));
        assertTrue(Screen.texts(documents).toString(), Screen.texts(documents).containsAll(java.util.List.of("Fire safety", "Evacuation")));
        for (int i = 0; i < 2; i++) {
            // Each grid cell is built fresh and compared by text, since the grid's order is not
            // assumed.
            if (Screen.texts(groups.getAdapter().getView(i, null, groups)).contains("Fire safety")) {
                groups.performItemClick(groups.getAdapter().getView(i, null, groups), i, i);
            }
        }
        assertTrue(Screen.texts(documents).toString(), Host.waitFor(() -> Screen.texts(documents).containsAll(
                java.util.List.of("Fire safety regulations", "What to do in a fire", "Alarm plan (outdated)")), 10000));

        open("Fire safety regulations");
        // The PDF opens in the PDF view with at least one page, and its file is stored under
        // documents/doc-1/de.pdf in the maps folder.
        assertTrue("pdf view", documents.findViewById(R.id.pdf_view).isShown());
        assertTrue(((DocumentGroupActivity) documents).mDocument.GetPageCount() > 0);
        assertTrue(new File(com.gardevo.eva.utils.EVAUtils.getMapsFolderPath() + "documents/doc-1/de.pdf").length() > 0);
        back();
        open("What to do in a fire");
        assertTrue("web view", documents.findViewById(R.id.web_view).isShown());
        // A web-type document loads its URL into the web view.
        assertEquals("https://www.example.org/brandschutz", shadowOf((android.webkit.WebView) documents.findViewById(R.id.web_view)).getLastLoadedUrl());
        back();
        open("Fire extinguisher training");
        documents.findViewById(R.id.browser_video_button).performClick();
        Intent video = shadowOf(documents).getNextStartedActivity();
        // The video button hands its URL to another app through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.example.org/videos/unterweisung.mp4", video.getDataString());
        back();
        open("Alarm plan (outdated)");
        // The outdated document shows only the can't-open message.
        assertTrue(Screen.texts(documents).contains(documents.getString(R.string.document_can_not_open)));
        back();
        open("Site plan");
        // A URL to a missing PDF still goes to the web view, which is given that URL as is.
        assertEquals(server.url() + "/missing.pdf", shadowOf((android.webkit.WebView) documents.findViewById(R.id.web_view)).getLastLoadedUrl());
        back();

        // the group's search: no match says so; "fire" lists the three fire documents and opens the tapped one
        documents.findViewById(R.id.action_bar_menu_left_right).performClick();
        android.widget.EditText query = documents.findViewById(R.id.search_text);
        query.setText("zzqx");
        android.widget.TextView noResult = documents.findViewById(R.id.list_no_result);
        // A query matching nothing must give the no-result text room on screen.
        assertTrue(Host.waitFor(() -> Screen.hasRoom(noResult), 1000));
        assertEquals(documents.getString(R.string.location_no_result), noResult.getText().toString());
        query.setText("fire");
        ListView found = documents.findViewById(R.id.search_list_result);
        assertTrue(found.isShown() && !noResult.isShown());
        java.util.List<String> names = new java.util.ArrayList<>();
        // Three documents match "fire"; they are compared as a set because the result order is not
        // fixed.
        assertEquals(3, found.getAdapter().getCount());
        for (int i = 0; i < found.getAdapter().getCount(); i++) names.add(((DbDocumentFile) found.getAdapter().getItem(i)).name);
        assertEquals(java.util.Set.of("Fire safety regulations", "What to do in a fire", "Fire extinguisher training"), java.util.Set.copyOf(names));
        // The row is located by name, not position, for the same reason.
        int tapped = names.indexOf("What to do in a fire");
        found.performItemClick(found.getAdapter().getView(tapped, null, found), tapped, tapped);
        assertTrue("web view", Host.waitFor(() -> documents.findViewById(R.id.web_view).isShown(), 2000));
        back();

        // The plans tab shows its plan in the web view.
        documents.findViewById(R.id.map_site).performClick();
        assertTrue("plans tab", Host.waitFor(() -> documents.findViewById(R.id.web_view).isShown()
                && Screen.texts(documents).contains("Escape routes hall A"), 10000));
    }
}
