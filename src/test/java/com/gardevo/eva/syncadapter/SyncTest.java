/*
 * Tests the sync adapter against the test server, after a sign-in in @Before that requests and
 * runs exactly one sync. server.state() holds the server's records and is changed to set up each
 * case; server.requests logs each call as method and path, which the tests search and count. Syncs
 * run where Host.runRequestedSyncs is called, and main-looper time is advanced by hand so the
 * app's timed work fires.
 */
package com.gardevo.eva.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.SignIn;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** The sync adapter keeps the session, uploads what is queued and downloads into the database. */
@RunWith(AppTestRunner.class)
public class SyncTest {

    /**
     * Set up fresh for each test in signIn; the server is stopped in stopServer, which JUnit runs
     * even after a failure.
     */
    private StandInServer server;
    private EVApplication app;
    private EVADatabaseHelper db;

    @Before
    public void signIn() throws Exception {
        server = Host.startServer();
        SignIn.as("demo", "user@example.com", "secret");
        app = (EVApplication) RuntimeEnvironment.getApplication();
        db = app.getDatabaseHelper();
        // The login requested the first sync.
        assertEquals(1, Host.runRequestedSyncs());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstSyncFillsTheDatabase() throws Exception {
        // The first sync fetched the session again by its id.
        assertTrue(server.requests.contains("GET /api/v1/sessions/" + app.getConnection().getSession().id));
        assertEquals("loc-demo", app.getLocation().id);
        assertNotNull(db.getDao(DbAlarmType.class).queryBuilder().where().eq("id", "9000000000").queryForFirst());
        assertAllStored("users", DbUser.class);
        assertAllStored("building_sectors", DbBuildingSector.class);
        assertAllStored("contacts", DbContact.class);
    }

    /**
     * Each record in the server's collection must have a row with the same id; an empty collection
     * passes.
     */
    private void assertAllStored(String collection, Class<?> table) throws Exception {
        for (com.google.gson.JsonObject record : server.state().all(collection)) {
            assertNotNull(collection, db.getDao(table).queryBuilder().where().eq("id", record.get("id").getAsString()).queryForFirst());
        }
    }

    @Test
    public void laterSyncsAskOnlyForChanges() throws Exception {
        // Cleared so that only this sync's requests are counted.
        server.requests.clear();
        server.state().update("users", "usr-admin", u -> u.getAsJsonObject("settings").addProperty("phone", "+49 30 999"));
        SyncAdapter.forceSync(app, "", "test");
        Host.runRequestedSyncs();

        List<String> users = new ArrayList<>();
        // Exactly one users request is expected, an /after/ query whose value is not 0.
        for (String r : server.requests) if (r.startsWith("GET /api/v1/users")) users.add(r);
        assertEquals(1, users.size());
        assertTrue(users.get(0).startsWith("GET /api/v1/users/after/"));
        assertFalse(users.get(0).endsWith("/after/0"));
        DbUser admin = db.getDao(DbUser.class).queryBuilder().where().eq("id", "usr-admin").queryForFirst();
        // The new phone number proves that the delta carried the changed user.
        assertEquals("+49 30 999", admin.phone);
    }

    @Test
    public void aQueuedAlarmIsSentAndComesBack() throws Exception {
        int before = server.state().all("alarms").size();
        app.createSOSAlarmInBackground(app, "stuck in the lift");
        // The alarm is created off the test thread, so the test polls for the sync request.
        assertTrue(Host.waitFor(() -> Host.syncRequested(), 5000));
        Host.runRequestedSyncs();

        assertEquals(before + 1, server.state().all("alarms").size());
        assertTrue(server.requests.contains("POST /api/v1/alarms"));
        // More syncs bring the sent alarm back into the database, where it is found by its alarm
        // type.
        Host.runRequestedSyncs();
        SyncAdapter.forceSync(app, "", "test");
        Host.runRequestedSyncs();
        DbAlarm sent = db.getDao(DbAlarm.class).queryBuilder().where().eq("alarm_type_server_id", "9000000000").queryForFirst();
        assertNotNull(sent);
    }

    /** An alarm shared in from another location, confirmed and underway, raised just now. */
    private void underway(String id) {
        server.state().add("external_alarms", JsonParser.parseString("{\"id\":\"" + id + "\",\"alarm_type\":\"7000000000\",\"alarm_category\":\"alarm\","
                + "\"current_status\":2,\"underway\":true,\"initiator\":\"usr-user\",\"location\":\"loc-south\",\"encapsulated_entities\":{\"alarm_type\":"
                + "{\"id\":\"7000000000\",\"category\":\"alarm\",\"name\":{\"en\":\"Fire\"}},\"source_origin\":{\"id\":\"loc-south\",\"name\":\"Plant South\"}}}").getAsJsonObject());
    }

    private int fetches(String id) {
        // Counts on a copy of the log, which the server may still extend while the count runs.
        return Collections.frequency(new ArrayList<>(server.requests), "GET /api/v1/alarms/external/" + id);
    }

    /** Device time passes second by second until cond holds or the seconds are up. */
    private static boolean within(int seconds, BooleanSupplier cond) throws Exception {
        // Each step advances one second of looper time, then gives other threads up to 200 ms;
        // e.g. within(10, cond) takes at most ten steps and stops once cond holds.
        for (int s = 0; s < seconds && !cond.getAsBoolean(); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Host.waitFor(cond, 200);
        }
        // Checked once more, so a condition met during the last wait still counts.
        return cond.getAsBoolean();
    }

    @Test
    public void underwayAlarmsAreCheckedAgainAfterTheThirdPass() throws Exception {
        // Turns on external alarm support in the server's location.
        server.state().update(null, "location", l -> l.addProperty("_external_alarms_support", true));
        underway("xal-1");
        SyncAdapter.forceSync(app, "", "test");
        Host.runRequestedSyncs();
        // a pass in the sync, then one every 5 s: three in all
        assertTrue(Host.waitFor(() -> fetches("xal-1") == 1, 5000));
        assertTrue(within(10, () -> fetches("xal-1") == 2));
        assertTrue(within(10, () -> fetches("xal-1") == 3));
        // For 25 seconds there is neither a fourth fetch nor a sync request: the passes stop after
        // three.
        assertFalse(within(25, () -> fetches("xal-1") > 3 || Host.syncRequested()));
        // Added before the reset, this alarm is first fetched by the pass of the sync that
        // follows.
        underway("xal-2");
        // 30 s after the third pass the reset asks for a sync, whose pass fetches both
        assertTrue(within(10, Host::syncRequested));
        Host.runRequestedSyncs();
        assertTrue(Host.waitFor(() -> fetches("xal-1") == 4 && fetches("xal-2") == 1, 5000));
    }
}
