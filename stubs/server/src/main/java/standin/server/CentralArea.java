// Stand-in server (for the app's central server, WSICentralApplicationServer): names the tenant
// server (tas) and the web server (tws, change_password pages) of a namespace. The host carries
// the scheme and no path; the app adds "/api/v1" to a tas host itself (NetServerHosts.toServerSettings).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class CentralArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.central("PATCH", "/servers/tas/{namespace}", CentralArea::servers);
        r.central("PATCH", "/servers/tws/{namespace}", CentralArea::servers);
    }

    /** This server plays both roles, so the host it hands out is its own address. */
    private static Reply servers(Call c) {
        if (!c.state.namespace.equalsIgnoreCase(c.param("namespace"))) return Reply.notFound("namespace");
        JsonObject server = new JsonObject();
        server.addProperty("host", c.state.host);
        server.addProperty("weight", 1.0);
        JsonArray servers = new JsonArray();
        servers.add(server);
        return Reply.ok(Call.wrap("servers", servers));
    }
}
