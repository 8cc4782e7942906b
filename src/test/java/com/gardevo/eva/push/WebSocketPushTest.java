/*
 * Signs in with the server's push socket on port 443 and lets the requested syncs open the app's
 * websocket. It then raises an alarm on the server and checks that the alarm screen shows its text
 * and that the app acknowledges the push by its id, using FcmPushTest's helpers.
 */
package com.gardevo.eva.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.gardevo.eva.activities.AlarmNotificationActivity_;
import com.gardevo.eva.connectivity.fcm.FcmPushTest;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.host.Screen;
import com.gardevo.eva.host.SignIn;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** Pushes through the app's own websocket (wss on the tenant host, port 443 as the app builds it). */
@RunWith(AppTestRunner.class)
public class WebSocketPushTest {

    @Test
    public void aPushOverTheWebsocketShowsTheAlarmAndIsAcknowledged() throws Exception {
        // Set before the server starts, and cleared in finally so that later tests get the default
        // port.
        System.setProperty("standin.wss.port", "443");
        StandInServer server = Host.startServer();
        try {
            assertTrue("the push websocket listens on port 443", server.hasPushSocket());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            SignIn.as("demo", "user@example.com", "secret");
            // The websocket opens from these syncs; the wait polls for it for up to 20 seconds.
            Host.runRequestedSyncs();
            assertTrue("websocket open", Host.waitFor(() -> server.pushConnections() > 0, 20000));

            JsonObject alarm = FcmPushTest.raise(server, "1000000000", "Wasser im Keller");
            assertTrue(Screen.texts(FcmPushTest.screen(AlarmNotificationActivity_.class)).contains("Wasser im Keller"));
            String pushId = FcmPushTest.pushOf(server, alarm).get("push_id").getAsString();
            // The acknowledgement is matched under atomic_id against the push's push_id.
            assertTrue(Host.waitFor(() -> FcmPushTest.acknowledged(server, "atomic_id", pushId), 10000));
        } finally {
            server.stop();
            System.clearProperty("standin.wss.port");
        }
    }
}
