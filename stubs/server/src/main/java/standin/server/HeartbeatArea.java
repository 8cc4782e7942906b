// Stand-in server (for the app's tenant server): the location's heartbeat (dead-man timer)
// settings and the users' running timers ("heartbeats", each with its "_user"). A timer's deadline
// is its last confirmation plus its interval; once it has passed unconfirmed, the server raises a
// dead man's switch alarm for the user (checked before each request) and keeps its id in "_alarm".
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

final class HeartbeatArea implements Routes.Area {
    static final String SOS_TYPE = "9000000000", SWITCH_TYPE = "1200000000";

    @Override
    public void register(Routes r) {
        r.get("/heartbeat/config", c -> Reply.ok(Call.wrap("params", State.view(c.state.object("heartbeat_config")))));
        r.get("/heartbeat/{heartbeat_id}", c -> {
            JsonObject h = c.state.find("heartbeats", c.param("heartbeat_id"));
            return h == null ? Reply.notFound("heartbeat") : Reply.ok(Call.wrap("heartbeat", State.view(h)));
        });
        // NetHeartbeatInformation {"coordinates", "message", "interval"}; refused while an SOS or switch alarm of the user is open
        r.post("/heartbeat", c -> {
            for (JsonObject a : c.state.all("alarms")) {
                if (List.of(SOS_TYPE, SWITCH_TYPE).contains(State.str(a, "alarm_type")) && c.userId().equals(State.str(a, "initiator"))
                        && a.get("current_status").getAsInt() < AlarmsArea.CANCELLED) return Reply.error(422, "heartbeat", "sos_open");
            }
            JsonObject in = c.body(null);
            JsonObject running = activeOf(c.state, c.userId());
            if (running != null) c.state.delete("heartbeats", State.str(running, "id"));
            JsonObject config = c.state.object("heartbeat_config");
            JsonObject h = new JsonObject();
            h.addProperty("_user", c.userId());
            h.addProperty("last_confirm", State.now());
            h.addProperty("heartbeat_interval", in.has("interval") ? in.get("interval").getAsInt() : config.get("heartbeat_interval_default").getAsInt());
            h.add("heartbeat_warning1", config.get("heartbeat_warning1"));
            h.add("heartbeat_warning2", config.get("heartbeat_warning2"));
            h.add("message", in.get("message"));
            h.add("coordinates", in.get("coordinates"));
            h.addProperty("_confirmations", 0);
            return Reply.created(Call.wrap("heartbeat", State.view(c.state.add("heartbeats", h))));
        });
        // NetCoordinates under "coordinates": the user is fine, the deadline starts again
        r.patch("/heartbeat/{heartbeat_id}", c -> {
            JsonObject h = c.state.update("heartbeats", c.param("heartbeat_id"), x -> {
                x.addProperty("last_confirm", State.now());
                x.addProperty("_confirmations", x.get("_confirmations").getAsInt() + 1);
                if (c.body != null) x.add("coordinates", c.body("coordinates"));
            });
            return h == null ? Reply.notFound("heartbeat") : Reply.ok(Call.wrap("heartbeat", State.view(h)));
        });
        r.patch("/heartbeat/{heartbeat_id}/stop", c -> c.state.delete("heartbeats", c.param("heartbeat_id")) ? Reply.empty() : Reply.notFound("heartbeat"));
        // stops the alarm the lapsed timer raised, which ends the timer
        r.patch("/heartbeat/{heartbeat_id}/alarm/stop", c -> {
            JsonObject h = c.state.find("heartbeats", c.param("heartbeat_id"));
            JsonObject alarm = h == null ? null : c.state.find("alarms", State.str(h, "_alarm"));
            if (alarm == null) return Reply.notFound("alarm");
            JsonObject status = new JsonObject();
            status.addProperty("id", c.state.newId());
            status.addProperty("initiator", c.userId());
            status.add("old_status", alarm.get("current_status"));
            status.addProperty("new_status", AlarmsArea.STOPPED);
            status.addProperty("dt", State.now());
            status.addProperty("created_at", State.now());
            c.state.update("alarms", State.str(alarm, "id"), a -> {
                a.getAsJsonArray("statuses").add(status);
                a.addProperty("current_status", AlarmsArea.STOPPED);
            });
            c.state.delete("heartbeats", State.str(h, "id"));
            return Reply.empty();
        });
    }

    /** The user's running timer, or null. */
    static JsonObject activeOf(State s, String userId) {
        for (JsonObject h : s.all("heartbeats")) if (String.valueOf(userId).equals(State.str(h, "_user"))) return h;
        return null;
    }

    /** Raises the dead man's switch alarm of each timer whose deadline has passed unconfirmed (once per timer). */
    static void raiseLapsed(State s) {
        for (JsonObject h : s.all("heartbeats")) {
            if (h.has("_alarm") || State.now() < h.get("last_confirm").getAsLong() + h.get("heartbeat_interval").getAsLong()) continue;
            JsonObject type = s.find("alarm_types", SWITCH_TYPE);
            JsonObject a = new JsonObject();
            a.addProperty("alarm_type", SWITCH_TYPE);
            a.add("alarm_category", type.get("category"));
            a.add("message", h.get("message"));
            a.add("coordinates", h.get("coordinates"));
            a.addProperty("alarm_intensity", 0);
            a.addProperty("current_status", AlarmsArea.UNCONFIRMED);
            a.add("initiator", h.get("_user"));
            a.addProperty("underway", false);
            a.addProperty("participation_requested", false);
            a.add("contact_lists", State.array(State.strings(type, "_contact_lists")));
            for (String list : new String[]{"building_sectors", "alarm_sectors", "room_sectors", "alarm_levels", "alarm_levels_history",
                    "task_lists", "info_items", "statuses", "attachments"}) {
                a.add(list, new JsonArray());
            }
            s.add("alarms", a);
            s.update("heartbeats", State.str(h, "id"), x -> x.add("_alarm", a.get("id")));
        }
    }
}
