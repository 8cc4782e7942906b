// Stand-in server (for the app's tenant server): the location's heartbeat (dead-man timer)
// settings and the users' running timers ("heartbeats", each with its "_user").
package standin.server;

import com.google.gson.JsonObject;

final class HeartbeatArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.get("/heartbeat/config", c -> Reply.ok(Call.wrap("params", State.view(c.state.object("heartbeat_config")))));
        r.get("/heartbeat/{heartbeat_id}", c -> {
            JsonObject h = c.state.find("heartbeats", c.param("heartbeat_id"));
            return h == null ? Reply.notFound("heartbeat") : Reply.ok(Call.wrap("heartbeat", State.view(h)));
        });
    }

    /** The user's running timer, or null. */
    static JsonObject activeOf(State s, String userId) {
        for (JsonObject h : s.all("heartbeats")) if (String.valueOf(userId).equals(State.str(h, "_user"))) return h;
        return null;
    }
}
