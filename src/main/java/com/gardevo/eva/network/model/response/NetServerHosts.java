/*
 * Reads a servers array and turns it into ServerSettings. Each usable host can be extended with an
 * API path and is then registered with its weight.
 */
package com.gardevo.eva.network.model.response;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;
import com.gardevo.eva.network.webservices.ServerSettings;

import java.util.List;

public class NetServerHosts extends EvaNetBaseListWrapper<NetServer> {
    @SerializedName("servers")
    List<NetServer> items;

    @Override
    public List<NetServer> getItemsList() {
        return items;
    }

    /**
     * Returns new settings and sets success to true only when the list is non-empty, even if every
     * entry is then skipped. With a null or empty list, the settings stay as constructed.
     */
    public ServerSettings toServerSettings(boolean attachPathToHostname) {
        ServerSettings serverSettings = new ServerSettings();
        if ((items == null) || (items.isEmpty())) {
            // serverSettings return default
        } else {
            serverSettings.success = true;
            for (NetServer server : items) {
                // Entries are skipped if the host is null or contains tas03.dev or tas02.dev.
                if ((server.host != null) && (!server.host.contains("tas03.dev")) && (!server.host.contains("tas02.dev"))) {
                    // The suffix is written back into the NetServer itself, so a second call with
                    // true appends it again. For example, "h/" becomes "h/api/v1" and "h" becomes
                    // "h/api/v1".
                    if (attachPathToHostname) {
                        if (server.host.endsWith("/")) {
                            server.host += "api/v1";
                        } else {
                            server.host += "/api/v1";
                        }
                    }
                    serverSettings.addServer(server.host, server.weight);
                }
            }
        }

        return serverSettings;
    }

}
