/*
 * Checks that reading a tag written in the RFID screen's format raises an alarm on the server, and
 * that the tag stops working once the location's key changes. Before each test, setup signs in as
 * the administrator, opens home and writes one encrypted alarm to the tag. Each test then presents
 * that tag to a fresh home screen built from the scan intent. It watches for the app's alert
 * dialog and for changes in the server's alarm list. Requested syncs are run by hand after each
 * step, before the server's state is read.
 */
package com.gardevo.eva.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.NfcTag;
import com.gardevo.eva.host.SignIn;
import com.gardevo.eva.nfc.AES;
import com.gardevo.eva.nfc.NfcUtils;
import com.gardevo.eva.nfc.NfcWriteResult;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.google.gson.JsonObject;
import com.telrinix.evalarm.prod.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** An RFID tag held to the phone raises the alarm it carries, encrypted with the location's key. */
@RunWith(AppTestRunner.class)
@Config(shadows = NfcTag.Connection.class)
public class NfcAlarmTest {

    private StandInServer server;
    private EVApplication app;
    private Activity home;
    /**
     * Fixed tag identifier shared by setup, which writes to it, and by both tests, which present
     * it; its bytes are not interpreted here.
     */
    private final NfcTag tag = new NfcTag(new byte[]{0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66});

    @Before
    public void signIn() throws Exception {
        server = Host.startServer();
        app = (EVApplication) RuntimeEnvironment.getApplication();
        NfcTag.deviceHasNfc(app);
        // Signing in leaves home as the next activity to start; its intent is kept so home can be
        // built from it, and the syncs around that load the location the tag's alarm needs.
        Intent next = shadowOf(SignIn.as("demo", "admin@example.com", "secret")).getNextStartedActivity();
        Host.runRequestedSyncs();
        home = Robolectric.buildActivity(HomeActivity_.class, next).setup().get();
        Host.runRequestedSyncs();
        // written as the RFID screen's writer writes it: {"alarm": <the alarm's JSON>}, encrypted, between markers
        NetAlarmCreate alarm = new NetAlarmCreate("1000000000");
        alarm.locationId = app.getLocationId();
        // The value under the wrapper key is the alarm serialized to a JSON string, not a nested
        // object, so the payload holds the alarm as a quoted string inside the outer object.
        JSONObject payload = new JSONObject().put(alarm.getObjectWrapperFieldName(), app.getGson().toJson(alarm));
        String text = "---BEGIN_EVALARM---" + AES.encrypt(payload.toString()) + "--END_EVALARM---";
        // Encryption happens here, before either test runs, so the tag carries whatever key the
        // app held at setup; the second test depends on that order.
        assertEquals(NfcWriteResult.SUCCESS, NfcUtils.writeTag(home, tag.tag(), text));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tagRaisesItsAlarm() throws Exception {
        // Counted first so the assertions below measure only the alarm this scan adds, whatever
        // the server was seeded with.
        int before = server.state().all("alarms").size();
        Intent scanned = tag.presentTo(home);
        // A second home built from the scan intent is what handles the tag, as when the system
        // delivers a discovered tag to the app.
        Robolectric.buildActivity(HomeActivity_.class, scanned).setup();
        assertTrue(Host.waitFor(() -> shown(app.getString(R.string.alarm_create_rfid_success)), 20000));
        Host.runRequestedSyncs();
        assertEquals(before + 1, server.state().all("alarms").size());
        // The new alarm is read at the old count as index, so it must be the last one appended;
        // its initiator is the signed-in administrator.
        JsonObject raised = server.state().all("alarms").get(before);
        assertEquals("1000000000", raised.get("alarm_type").getAsString());
        assertEquals("usr-admin", raised.get("initiator").getAsString());
    }

    @Test
    public void tagOfAnOldKeyIsRefused() throws Exception {
        int before = server.state().all("alarms").size();
        // The key is changed on the server only, then an explicit sync brings it to the app, as
        // the next assertion confirms, so the tag written at setup now holds an outdated key.
        server.state().update(null, "location", l -> l.addProperty("_rfid_key", "11F0E9D8C7"));
        Host.runSync(accountOf(), app.getString(R.string.cfg_content_authority), new android.os.Bundle());
        assertEquals("11F0E9D8C7", app.getLocationSettings().getRFIDKey());

        Robolectric.buildActivity(HomeActivity_.class, tag.presentTo(home)).setup();
        assertTrue(Host.waitFor(() -> shown(app.getString(R.string.alarm_create_wrong_location)), 20000));
        Host.runRequestedSyncs();
        // The refused tag must leave the server's alarm count unchanged even after the requested
        // syncs have run.
        assertEquals(before, server.state().all("alarms").size());
    }

    private android.accounts.Account accountOf() {
        // Takes the first account of the app's account type and relies on the sign-in in setup
        // having added one; an empty array throws here.
        return android.accounts.AccountManager.get(app).getAccountsByType(app.getString(R.string.cfg_account_type))[0];
    }

    /**
     * Matches any AlertDialog that is still showing and whose message text equals the given
     * string; closed dialogs and other dialog types are skipped.
     */
    private static boolean shown(String message) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) return true;
        }
        return false;
    }
}
