// Stand-in server (for the app's tenant server): the person list of an evacuation alarm. It is
// drawn up from the location's users (guests left out) when first asked for and then kept in
// the state ("evacuations", id = alarm id).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class EvacuationsArea implements Routes.Area {
    static final String EVACUATION_TYPE = "8000000000";

    @Override
    public void register(Routes r) {
        r.get("/evacuations/{alarm_id}", c -> {
            JsonObject alarm = c.state.find("alarms", c.param("alarm_id"));
            if (alarm == null || !EVACUATION_TYPE.equals(State.str(alarm, "alarm_type"))) return Reply.notFound("evacuation");
            JsonObject ev = c.state.find("evacuations", State.str(alarm, "id"));
            if (ev == null) ev = c.state.add("evacuations", drawUp(c.state, alarm));
            List<JsonObject> persons = new ArrayList<>();
            for (JsonElement p : ev.getAsJsonArray("persons")) persons.add(p.getAsJsonObject());
            return Reply.ok(c.list("persons", persons, Routes.PLAIN));
        });
    }

    /** NetEvacuation per user: status 0 (not yet evacuated), sector the alarm's first building sector or the location. */
    private static JsonObject drawUp(State s, JsonObject alarm) {
        JsonObject sector = new JsonObject();
        List<String> buildings = State.strings(alarm, "building_sectors");
        sector.addProperty("id", buildings.isEmpty() ? State.str(s.object("location"), "id") : buildings.get(0));
        sector.addProperty("kind", buildings.isEmpty() ? "location" : "building_sector");
        JsonArray persons = new JsonArray();
        for (JsonObject u : s.all("users")) {
            if ("GUEST".equals(State.str(u, "role"))) continue;
            JsonObject p = new JsonObject();
            p.addProperty("id", s.newId());
            for (String key : new String[]{"first_name", "last_name", "department", "position"}) {
                if (u.has(key)) p.add(key, u.get(key));
            }
            JsonObject origin = new JsonObject();
            origin.add("id", u.get("id"));
            origin.addProperty("kind", "user");
            if (u.has("ext_id")) origin.add("ext_id", u.get("ext_id"));
            p.add("origin", origin);
            p.add("sector", sector.deepCopy());
            p.addProperty("status", 0);
            p.addProperty("updated_at", State.now());
            persons.add(p);
        }
        JsonObject ev = new JsonObject();
        ev.add("id", alarm.get("id"));
        ev.add("persons", persons);
        return ev;
    }
}
