/*
 * Runs the map and document downloads that a sync announces. The path goes from the announcement
 * dialog through the download manager screen, reached via the download notification. The test
 * checks that the download pauses when the network fails, resumes when it returns, and can be
 * stopped. The network is switched by replacing the process's default ProxySelector, so the app's
 * connections fail while the server keeps running. The second half adds a document on the server,
 * runs a periodic sync to get a new announcement, and stops that download.
 */
package com.gardevo.eva.controllers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gardevo.eva.activities.DocumentGroupActivityTest;
import com.gardevo.eva.activities.DownloadManagerActivity_;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.Screen;
import com.gardevo.eva.utils.EVAUtils;
import com.google.gson.JsonParser;
import com.telrinix.evalarm.prod.R;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import standin.server.State;

/** The downloads the sync announces, run, paused (the network goes away), resumed and stopped. */
@RunWith(AppTestRunner.class)
public class MapsControllerTest {
    /**
     * The selector in place when the class loads; putting it back brings the network back.
     */
    private static final ProxySelector NETWORK = ProxySelector.getDefault();
    private StandInServer server;

    @After
    public void stopServer() {
        // Restored first, so a failing assertion mid-test does not leave later tests offline.
        network(true);
        server.stop();
    }

    /** The host's network: when it is down, every connection the app opens is refused. */
    private static void network(boolean up) {
        ProxySelector.setDefault(up ? NETWORK : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI is sent through an HTTP proxy at port 1 on localhost, so each
                // connection the app opens fails.
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** The "new downloads" dialog the sync's announcement opened, with its list. */
    private static Dialog announcement() {
        Dialog found = null;
        // Keeps the last showing dialog that has a download_start view, or null when none does.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.download_start) != null) found = d;
        return found;
    }

    /** The user taps the download notification: the screen it leads to. */
    private static Activity downloadManager() throws InterruptedException {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 111 is the download notification this test waits for here and later
        // expects to be gone.
        assertTrue("download notification", Host.waitFor(() -> shadowOf(nm).getNotification(111) != null, 10000));
        // The content intent's saved Intent is what tapping the notification would start.
        Intent intent = shadowOf(shadowOf(nm).getNotification(111).contentIntent).getSavedIntent();
        Activity screen = Robolectric.buildActivity(DownloadManagerActivity_.class, intent).setup().get();
        Host.waitFor(() -> false, 500);
        return screen;
    }

    @Test
    public void announcedDownloadsPauseResumeAndStop() throws Exception {
        server = Host.startServer();
        DocumentGroupActivityTest.home();
        Dialog dialog = announcement();
        assertNotNull("announcement", dialog);
        // The announcement counts two detailed maps; the three files checked below are what the
        // resumed download must produce.
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).toString().contains("2 detailed maps"));

        network(false);
        dialog.findViewById(R.id.download_start).performClick();
        Activity manager = downloadManager();
        // the first file fails without the network, and the download pauses
        assertTrue("download paused", Host.waitFor(() -> {
            List<String> paused = Screen.texts(manager);
            return paused.containsAll(List.of(manager.getString(R.string.download_process_pause),
                    manager.getString(R.string.download_continue))) && paused.get(1).startsWith("1/");
        }, 10000));

        network(true);
        // The same button continues the paused download once the network is back.
        manager.findViewById(R.id.continue_pause).performClick();
        assertTrue(Host.waitFor(() -> Screen.texts(manager).contains(manager.getString(R.string.download_process_done)), 20000));
        assertTrue(new File(EVAUtils.getMapsFolderPath() + "detailed_maps/fdm-1.pdf").length() > 0);
        assertTrue(new File(EVAUtils.getMapsFolderPath() + "detailed_maps/fdm-2.pdf").length() > 0);
        assertTrue(new File(EVAUtils.getMapsFolderPath() + "documents/doc-1/de.pdf").length() > 0);

        State.passTime(1); // a second later than the last sync: the server's change times count seconds
        server.state().add("documents", JsonParser.parseString("{\"mimetype\":\"application/pdf\",\"document_type\":\"file\","
                + "\"location\":\"loc-demo\",\"files_in_langs\":[\"de\"],\"group_ids\":[\"dg-1\"],\"name\":{\"de\":\"Neu\"}}").getAsJsonObject());
        // Clearing the shown dialogs makes announcement() find only the one the next sync opens.
        ShadowDialog.reset();
        Host.runPeriodicSync(); // (home's sync icon may open the heartbeat timer)
        // The wait ends once the new dialog shows, or after five seconds; the assertion below
        // reports which case happened.
        Host.waitFor(() -> announcement() != null, 5000);
        Dialog again = announcement();
        assertNotNull("second announcement", again);
        network(false);
        again.findViewById(R.id.download_start).performClick();
        Activity stopped = downloadManager();
        // Stopping closes the screen and clears notification 111, both checked below.
        stopped.findViewById(R.id.stop).performClick();
        assertTrue(stopped.isFinishing());
        NotificationManager nm = (NotificationManager) stopped.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(111));
    }
}
