// Stand-in server (for the app's tenant server): the location's alarms and announcements, shaped
// as NetInternalAlarmGet (referenced types, levels, sectors, task and contact lists inlined under
// "encapsulated_entities"), alarm creation and the status changes.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AlarmsArea implements Routes.Area {
    static final int UNCONFIRMED = 1, CONFIRMED = 2, CANCELLED = 3, STOPPED = 4;

    /** NetTimestamps key -> the collection (or object) whose last change it reports. */
    private static final String[][] STAMPS = {
            {"alarm_type", "alarm_types"}, {"alarm_level", "alarm_levels"}, {"rbac", "rbac_records"},
            {"room_sector", "room_sectors"}, {"building_sector", "building_sectors"}, {"alarm_sector", "alarm_sectors"},
            {"external_alarm", "external_alarms"}, {"map", "fdp_maps"}, {"document", "documents"},
            {"document_group", "document_groups"}, {"contact_list", "contact_lists"}, {"contact", "contacts"},
            {"task_list", "task_lists"}, {"task", "tasks"}, {"responsibility", "responsibilities"},
            {"location", "location"}, {"route_map", "route_maps"}, {"info_item", "info_items"}, {"user", "users"},
            {"visitor", "visitors"}, {"participation_option", "participation_options"},
            {"fdp", "fire_department_plans"}, {"sector_insider", "sector_insiders"}};

    /** PATCH /alarms/{id}/<name>: the new status and the statuses it may come from. */
    private static final Map<String, int[]> CHANGES = new LinkedHashMap<>();

    static {
        CHANGES.put("confirm", new int[]{CONFIRMED, UNCONFIRMED});
        CHANGES.put("cancel", new int[]{CANCELLED, UNCONFIRMED, CONFIRMED});
        CHANGES.put("stop", new int[]{STOPPED, UNCONFIRMED, CONFIRMED, CANCELLED});
        CHANGES.put("abort", new int[]{CANCELLED, UNCONFIRMED, CONFIRMED});
        CHANGES.put("check_close", new int[]{STOPPED, UNCONFIRMED, CONFIRMED});
    }

    @Override
    public void register(Routes r) {
        r.get("/alarms", c -> Reply.ok(alarmList(c, "alarms", c.state.all("alarms"))));
        r.get("/alarms/after/{unix_timestamp}", c -> Reply.ok(alarmList(c, "alarms", c.state.changedAfter("alarms", c.after()))));
        r.get("/alarms_archive/mobile/after/{unix_timestamp}",
                c -> Reply.ok(alarmList(c, "alarms", archived(c.state.changedAfter("alarms", c.after())))));
        r.get("/alarms/{id}", c -> {
            JsonObject a = c.state.find("alarms", c.param("id"));
            return a == null ? Reply.notFound("alarm") : Reply.ok(Call.wrap("alarm", render(c, a)));
        });
        r.get("/alarms/short_statuses", c -> shortStatuses(c, "alarms"));
        r.get("/announcements", c -> Reply.ok(alarmList(c, "announcements", announcements(c, false))));
        r.get("/announcements/unread", c -> Reply.ok(alarmList(c, "announcements", announcements(c, true))));
        r.post("/alarms", AlarmsArea::create);
        for (String change : CHANGES.keySet()) r.patch("/alarms/{id}/" + change, c -> changeStatus(c, change));
        r.patch("/alarms/{id}", c -> edit(c, "alarms"));
        r.patch("/alarms/external/{id}", c -> edit(c, "external_alarms"));
    }

    static JsonObject alarmList(Call c, String key, List<JsonObject> alarms) {
        JsonObject out = c.list(key, alarms, AlarmsArea::render);
        JsonObject stamps = new JsonObject();
        for (String[] s : STAMPS) stamps.addProperty(s[0], c.state.lastChange(s[1]));
        out.add("timestamps", stamps);
        return out;
    }

    /** Closed alarms: cancelled, stopped or closed automatically. */
    static List<JsonObject> archived(List<JsonObject> alarms) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : alarms) if (a.get("current_status").getAsInt() >= CANCELLED) out.add(a);
        return out;
    }

    private static List<JsonObject> announcements(Call c, boolean unreadOnly) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : c.state.all("alarms")) {
            if (!"announcement".equals(State.str(a, "alarm_category"))) continue;
            if (!unreadOnly || !State.strings(a, "_read_by").contains(c.userId())) out.add(a);
        }
        return out;
    }

    /** NetAlarmShortStatusesList for the ids in alarm_id_in. */
    static Reply shortStatuses(Call c, String collection) {
        List<JsonObject> statuses = new ArrayList<>();
        for (String id : c.query("alarm_id_in")) {
            JsonObject a = c.state.find(collection, id);
            if (a == null) continue;
            JsonObject s = new JsonObject();
            s.addProperty("id", id);
            s.addProperty("current_status", State.str(a, "current_status"));
            s.add("updated_at", a.get("updated_at"));
            statuses.add(s);
        }
        return Reply.ok(c.list("short_statuses", statuses, Routes.PLAIN));
    }

    /** The alarm as NetInternalAlarmGet. */
    static JsonObject render(Call c, JsonObject a) {
        State s = c.state;
        JsonObject o = State.view(a);
        o.addProperty("location", State.str(s.object("location"), "id"));
        o.add("initiator_info", userInfo(s, State.str(a, "initiator")));
        AlarmRepliesArea.addOwn(c, a, o);
        o.addProperty("has_route_maps", MapsArea.hasRouteMaps(s, a));
        JsonArray infoItems = new JsonArray();
        for (JsonElement e : elements(a, "info_items")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            JsonObject def = s.find("info_items", State.str(item, "id"));
            if (def != null) {
                item.add("question", def.get("question"));
                item.add("sort_key", def.get("sort_key"));
            }
            for (JsonElement answer : elements(item, "answers")) {
                answer.getAsJsonObject().add("user_info", userInfo(s, State.str(answer.getAsJsonObject(), "user_id")));
            }
            infoItems.add(item);
        }
        o.add("info_items", infoItems);
        for (JsonElement st : elements(o, "statuses")) {
            st.getAsJsonObject().add("initiator_info", userInfo(s, State.str(st.getAsJsonObject(), "initiator")));
        }
        for (JsonElement h : elements(o, "alarm_levels_history")) {
            h.getAsJsonObject().add("user_info", userInfo(s, State.str(h.getAsJsonObject(), "user")));
        }

        JsonObject type = s.find("alarm_types", State.str(a, "alarm_type"));
        JsonObject enc = new JsonObject();
        enc.add("alarm_type", type == null ? JsonNull.INSTANCE : State.view(type));
        enc.add("alarm_levels", views(s, "alarm_levels", State.strings(a, "alarm_levels")));
        enc.add("building_sectors", views(s, "building_sectors", State.strings(a, "building_sectors")));
        enc.add("alarm_sectors", views(s, "alarm_sectors", State.strings(a, "alarm_sectors")));
        enc.add("room_sectors", views(s, "room_sectors", State.strings(a, "room_sectors")));
        JsonArray taskLists = new JsonArray();
        for (String id : State.strings(a, "task_lists")) {
            JsonObject list = s.find("task_lists", id);
            if (list != null) taskLists.add(TasksArea.withTasks(s, list));
        }
        enc.add("task_lists", taskLists);
        JsonArray contactLists = new JsonArray();
        for (String id : State.strings(a, "contact_lists")) {
            JsonObject list = s.find("contact_lists", id);
            if (list != null) contactLists.add(ContactsArea.withMembers(s, list));
        }
        enc.add("contact_lists", contactLists);
        JsonArray options = new JsonArray();
        for (JsonObject p : participationOptions(s, State.str(a, "alarm_type"))) options.add(State.view(p));
        enc.add("participation_options", options);
        o.add("encapsulated_entities", unstamped(enc));
        return o;
    }

    /**
     * Without the change times: the app keeps these parts (encapsulated entities, user infos) as
     * JSON and reads them back with a Gson that takes no unix dates.
     */
    static JsonElement unstamped(JsonElement e) {
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) unstamped(x);
        if (e.isJsonObject()) {
            e.getAsJsonObject().remove("created_at");
            e.getAsJsonObject().remove("updated_at");
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) unstamped(x.getValue());
        }
        return e;
    }

    /** NetAlarmCreate under "alarm"; answers the new id as EvaNetIdsListResponse {"ids": [...]}. */
    private static Reply create(Call c) {
        JsonObject in = c.body("alarm");
        JsonObject type = c.state.find("alarm_types", State.str(in, "alarm_type"));
        if (type == null) return Reply.error(422, "alarm_type", "notfound");
        // only a role with a create right for the type may raise it
        if (c.state.all("rbac_records").stream().noneMatch(r -> String.valueOf(c.role()).equals(State.str(r, "_role"))
                && State.str(r, "alarm_type").equals(State.str(type, "id")) && r.get("create").getAsBoolean())) {
            return Reply.error(403, "alarm_type", "forbidden");
        }
        JsonObject a = new JsonObject();
        for (String key : new String[]{"alarm_type", "title", "message", "alarm_intensity", "action_at", "coordinates",
                "building_sectors", "room_sectors", "alarm_sectors", "alarm_levels", "device_created_at",
                "espa_system_id", "espa_detector_group", "espa_detector_id"}) {
            if (in.has(key)) a.add(key, in.get(key));
        }
        a.add("alarm_category", type.get("category"));
        a.addProperty("current_status", in.has("current_status") && in.get("current_status").getAsInt() == CONFIRMED ? CONFIRMED : UNCONFIRMED);
        a.addProperty("initiator", c.userId());
        a.addProperty("underway", false);
        a.add("task_lists", State.array(State.strings(type, "_task_lists")));
        a.add("contact_lists", State.array(State.strings(type, "_contact_lists")));
        a.addProperty("participation_requested", !participationOptions(c.state, State.str(type, "id")).isEmpty());

        Map<String, JsonArray> answers = new LinkedHashMap<>();
        for (JsonElement e : elements(in, "info_items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject answer = new JsonObject();
            answer.addProperty("user_id", c.userId());
            answer.add("answer", item.get("answer"));
            answer.addProperty("timestamp", State.now());
            answers.computeIfAbsent(State.str(item, "id"), k -> new JsonArray()).add(answer);
        }
        JsonArray infoItems = new JsonArray();
        answers.forEach((id, list) -> {
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.add("answers", list);
            infoItems.add(item);
        });
        a.add("info_items", infoItems);
        JsonArray history = new JsonArray();
        if (!State.strings(a, "alarm_levels").isEmpty()) {
            JsonObject h = new JsonObject();
            h.addProperty("user", c.userId());
            h.add("alarm_levels", a.get("alarm_levels"));
            h.addProperty("created_at", State.now());
            history.add(h);
        }
        a.add("alarm_levels_history", history);
        a.add("statuses", new JsonArray());
        a.add("attachments", new JsonArray());
        c.state.add("alarms", a);
        // NetAlarmAttachment: the files come inline, base64 under "bytes"
        for (JsonElement e : elements(in, "attachments")) {
            JsonObject f = e.getAsJsonObject();
            FilesArea.attach(c, a, State.str(f, "filename"), State.str(f, "mimetype"), Base64.getDecoder().decode(State.str(f, "bytes")));
        }
        PushArea.alarmChanged(c.state, "alarms", a, PushArea.NEW, c.userId());
        return Reply.created(Call.wrap("ids", State.array(List.of(State.str(a, "id")))));
    }

    /** confirm/cancel/stop take NetAlarmStatusChangeNote {"note"}; abort/check_close NetAmWinReport under "data". */
    private static Reply changeStatus(Call c, String change) {
        JsonObject a = c.state.find("alarms", c.param("id"));
        if (a == null) return Reply.notFound("alarm");
        int[] rule = CHANGES.get(change);
        int from = a.get("current_status").getAsInt();
        boolean allowed = false;
        for (int i = 1; i < rule.length; i++) allowed |= rule[i] == from;
        if (!allowed) return Reply.error(422, "current_status", "invalid");

        String note = null;
        if (c.body != null && c.body.isJsonObject()) {
            JsonObject b = c.body(null);
            JsonObject report = b.getAsJsonObject("data");
            note = report == null ? State.str(b, "note")
                    : State.str(report, "reason") + ": " + State.str(report, "report") + " (" + State.str(report, "guard") + ")";
        }
        JsonObject status = new JsonObject();
        status.addProperty("id", c.state.newId());
        status.addProperty("initiator", c.userId());
        status.addProperty("old_status", from);
        status.addProperty("new_status", rule[0]);
        status.addProperty("dt", State.now());
        status.addProperty("created_at", State.now());
        status.addProperty("note", note);
        a.getAsJsonArray("statuses").add(status);
        a.addProperty("current_status", rule[0]);
        c.state.touch(a);
        PushArea.alarmChanged(c.state, "alarms", a, rule[0] == CONFIRMED ? PushArea.UPDATED : PushArea.ENDED, c.userId());
        return Reply.empty();
    }

    /**
     * NetAlarmUpdate under "alarm": message, title, intensity, sectors, levels and coordinates
     * replace the alarm's; a change of levels is added to the levels history; info item answers
     * are added as the user's. Answers EvaNetIdsListResponse {"ids": [id]}.
     */
    private static Reply edit(Call c, String collection) {
        JsonObject in = c.body("alarm");
        JsonObject a = c.state.find(collection, c.param("id"));
        if (a == null) return Reply.notFound("alarm");
        if (a.get("current_status").getAsInt() >= CANCELLED) return Reply.error(422, "current_status", "invalid");
        for (String id : State.strings(in, "alarm_levels")) {
            JsonObject level = c.state.find("alarm_levels", id);
            if (level == null || !State.str(a, "alarm_type").equals(State.str(level, "alarm_type"))) return Reply.error(422, "alarm_levels", "notfound");
        }
        if (in.has("alarm_levels") && !State.strings(in, "alarm_levels").equals(State.strings(a, "alarm_levels"))) {
            JsonObject h = new JsonObject();
            h.addProperty("user", c.userId());
            h.add("alarm_levels", in.get("alarm_levels"));
            h.addProperty("created_at", State.now());
            if (!a.has("alarm_levels_history")) a.add("alarm_levels_history", new JsonArray());
            a.getAsJsonArray("alarm_levels_history").add(h);
        }
        for (String key : new String[]{"message", "title", "alarm_intensity", "coordinates", "building_sectors", "room_sectors",
                "alarm_sectors", "alarm_levels"}) {
            if (in.has(key) && !in.get(key).isJsonNull()) a.add(key, in.get(key));
        }
        for (JsonElement e : elements(in, "info_items")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("user_id", c.userId());
            answer.add("answer", e.getAsJsonObject().get("answer"));
            answer.addProperty("timestamp", State.now());
            JsonObject item = null;
            for (JsonElement i : elements(a, "info_items")) {
                if (State.str(i.getAsJsonObject(), "id").equals(State.str(e.getAsJsonObject(), "id"))) item = i.getAsJsonObject();
            }
            if (item == null) {
                item = new JsonObject();
                item.add("id", e.getAsJsonObject().get("id"));
                item.add("answers", new JsonArray());
                if (!a.has("info_items")) a.add("info_items", new JsonArray());
                a.getAsJsonArray("info_items").add(item);
            }
            item.getAsJsonArray("answers").add(answer);
        }
        c.state.touch(a);
        return Reply.ok(Call.wrap("ids", State.array(List.of(State.str(a, "id")))));
    }

    static List<JsonObject> participationOptions(State s, String alarmTypeId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : s.all("participation_options")) if (String.valueOf(alarmTypeId).equals(State.str(p, "alarm_type"))) out.add(p);
        return out;
    }

    static JsonElement userInfo(State s, String userId) {
        JsonObject u = s.find("users", userId);
        return u == null ? JsonNull.INSTANCE : unstamped(State.view(u));
    }

    static JsonArray views(State s, String collection, List<String> ids) {
        JsonArray out = new JsonArray();
        for (String id : ids) {
            JsonObject r = s.find(collection, id);
            if (r != null) out.add(State.view(r));
        }
        return out;
    }

    static JsonArray elements(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}
