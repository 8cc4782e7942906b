// Stand-in server (for the app's tenant server): the person list of an evacuation alarm and the
// persons' states (evacuated, missed, not yet, safe by their own word). It is drawn up from the
// location's users (guests left out), sector insiders and checked-in visitors when first asked
// for and then kept in the state ("evacuations", id = alarm id). A user marked missed is pushed
// the missed-person question.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class EvacuationsArea implements Routes.Area {
    static final String EVACUATION_TYPE = "8000000000";

    /** NetEvacuation "status": EvacuationStatus's order in the app. */
    static final int NOT_YET_EVACUATED = 0, MISSED = 1, SELF_EVACUATED = 2, EVACUATED = 3;

    @Override
    public void register(Routes r) {
        r.get("/evacuations/{alarm_id}", c -> {
            JsonObject ev = evacuation(c);
            if (ev == null) return Reply.notFound("evacuation");
            List<JsonObject> persons = new ArrayList<>();
            for (JsonElement p : ev.getAsJsonArray("persons")) persons.add(p.getAsJsonObject());
            return Reply.ok(c.list("persons", persons, Routes.PLAIN));
        });
        r.patch("/evacuations/{alarm_id}/evacuate", c -> mark(c, EVACUATED));
        r.patch("/evacuations/{alarm_id}/miss", c -> mark(c, MISSED));
        r.patch("/evacuations/{alarm_id}/unevacuate", c -> mark(c, NOT_YET_EVACUATED));
        // the session's user says they are safe
        r.patch("/evacuations/{alarm_id}/evacuate/me", c -> {
            JsonObject ev = evacuation(c);
            if (ev == null) return Reply.notFound("evacuation");
            for (JsonElement e : ev.getAsJsonArray("persons")) {
                JsonObject p = e.getAsJsonObject();
                JsonObject origin = p.getAsJsonObject("origin");
                if ("user".equals(State.str(origin, "kind")) && c.userId().equals(State.str(origin, "id"))) {
                    setStatus(c, ev, p, SELF_EVACUATED);
                    return Reply.empty();
                }
            }
            return Reply.notFound("person");
        });
    }

    /** The alarm's evacuation, drawn up when first asked for; null when the alarm is no evacuation. */
    private static JsonObject evacuation(Call c) {
        JsonObject alarm = c.state.find("alarms", c.param("alarm_id"));
        if (alarm == null || !EVACUATION_TYPE.equals(State.str(alarm, "alarm_type"))) return null;
        JsonObject ev = c.state.find("evacuations", State.str(alarm, "id"));
        return ev != null ? ev : c.state.add("evacuations", drawUp(c.state, alarm));
    }

    /** NetEvacuationPersons {"user_ids": [...]}: the persons' origin ext ids; all must be known. */
    private static Reply mark(Call c, int status) {
        JsonObject ev = evacuation(c);
        if (ev == null) return Reply.notFound("evacuation");
        List<JsonObject> marked = new ArrayList<>();
        for (String extId : State.strings(c.body(null), "user_ids")) {
            JsonObject person = null;
            for (JsonElement e : ev.getAsJsonArray("persons")) {
                if (extId.equalsIgnoreCase(State.str(e.getAsJsonObject().getAsJsonObject("origin"), "ext_id"))) person = e.getAsJsonObject();
            }
            if (person == null) return Reply.error(422, "user_ids", "notfound");
            marked.add(person);
        }
        List<String> missedUsers = new ArrayList<>();
        for (JsonObject p : marked) {
            setStatus(c, ev, p, status);
            JsonObject origin = p.getAsJsonObject("origin");
            if (status == MISSED && "user".equals(State.str(origin, "kind"))) missedUsers.add(State.str(origin, "id"));
        }
        // a missed user is asked by push whether they are safe
        if (!missedUsers.isEmpty()) PushArea.missedPersons(c.state, c.state.find("alarms", c.param("alarm_id")), missedUsers, c.userId());
        return Reply.empty();
    }

    private static void setStatus(Call c, JsonObject ev, JsonObject person, int status) {
        person.addProperty("status", status);
        person.addProperty("updated_at", State.now());
        if (status == EVACUATED || status == SELF_EVACUATED) {
            person.addProperty("evacuated_at", State.now());
            person.addProperty("evacuated_by", c.userId());
        }
        c.state.touch(ev);
    }

    /** NetEvacuation per user: status 0 (not yet evacuated), sector the alarm's first building sector or the location. */
    private static JsonObject drawUp(State s, JsonObject alarm) {
        JsonObject sector = new JsonObject();
        List<String> buildings = State.strings(alarm, "building_sectors");
        sector.addProperty("id", buildings.isEmpty() ? State.str(s.object("location"), "id") : buildings.get(0));
        sector.addProperty("kind", buildings.isEmpty() ? "location" : "building_sector");
        JsonArray persons = new JsonArray();
        for (JsonObject u : s.all("users")) {
            if (!"GUEST".equals(State.str(u, "role"))) persons.add(person(s, u, "user", sector));
        }
        for (JsonObject i : s.all("sector_insiders")) persons.add(person(s, i, "sector_insider", sector));
        for (JsonObject v : s.all("visitors")) {
            if (v.has("checked_in") && v.get("checked_in").getAsBoolean()) persons.add(person(s, v, "visitor", sector));
        }
        JsonObject ev = new JsonObject();
        ev.add("id", alarm.get("id"));
        ev.add("persons", persons);
        return ev;
    }

    private static JsonObject person(State s, JsonObject who, String kind, JsonObject sector) {
        JsonObject p = new JsonObject();
        p.addProperty("id", s.newId());
        for (String key : new String[]{"first_name", "last_name", "department", "position"}) {
            if (who.has(key)) p.add(key, who.get(key));
        }
        JsonObject origin = new JsonObject();
        origin.add("id", who.get("id"));
        origin.addProperty("kind", kind);
        if (who.has("ext_id")) origin.add("ext_id", who.get("ext_id"));
        p.add("origin", origin);
        p.add("sector", sector.deepCopy());
        p.addProperty("status", NOT_YET_EVACUATED);
        p.addProperty("updated_at", State.now());
        return p;
    }
}
