/*
 * Parses a host list with the app's own Gson setup and checks the ServerSettings it yields: the
 * chosen host, the fallback list, and failure on an empty list.
 */
package com.gardevo.eva.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardevo.eva.network.model.response.NetServerHosts;
import com.gardevo.eva.network.webservices.ServerSettings;
import com.gardevo.eva.network.webservices.WebServicesFactory;

import org.junit.Test;

/** The central server's host list, as the login reads it, becomes the tenant endpoint. */
public class ServerHostsTest {

    private static ServerSettings read(String json) {
        NetServerHosts hosts = new WebServicesFactory().createBaseGson().fromJson(json, NetServerHosts.class);
        return hosts.toServerSettings(true);
    }

    @Test
    public void highestWeightWinsAndApiPathIsAddedOnce() {
        ServerSettings settings = read("{\"servers\":["
                + "{\"host\":\"https://a.example\",\"weight\":1},"
                + "{\"host\":\"https://b.example/\",\"weight\":5},"
                + "{\"host\":\"https://tas02.dev.example\",\"weight\":9}]}");

        assertTrue(settings.success);
        assertEquals("https://b.example/api/v1", settings.getServer().host);
        // Only a and b are kept; the weight-9 host is not among them, so b, with weight 5, is
        // chosen over a, with weight 1.
        assertEquals(2, settings.serverList.size());
        assertEquals("https://a.example/api/v1", settings.getNextServer("https://b.example/api/v1").host);
    }

    @Test
    public void emptyListIsNoSuccess() {
        assertFalse(read("{\"servers\":[]}").success);
    }
}
