// Stand-in server (for the app's tenant server): each user's replies to an alarm (read
// confirmation, participation with its option, on the way / on site), kept as "alarm_replies"
// records (id "alarm/user"), the positions a user reports on the way ("user_coordinates"), and the
// alarm's receivers listed back with them as NetAlarmConfirmation (an announcement's readers as
// NetAnnouncementsConfirmation).
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class AlarmRepliesArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        // internal alarms under /alarms, alarms shared in from other locations under /alarms/external
        for (String[] v : new String[][]{{"", "alarms"}, {"/external", "external_alarms"}}) {
            r.patch("/alarms" + v[0] + "/{id}/participate/{state}", c -> participate(c, v[1]));
            r.patch("/alarms" + v[0] + "/{id}/read_confirmations", c -> read(c, v[1]));
            r.patch("/alarms" + v[0] + "/{id}/read_confirmations/{atomic_id}", c -> read(c, v[1]));
            // participation=all (the conference call's members) lists the same receivers
            r.get("/alarms" + v[0] + "/{id}/confirmations", c -> confirmations(c, v[1], false));
            r.get("/alarms_archive" + v[0] + "/{id}/confirmations", c -> confirmations(c, v[1], true));
        }
        r.patch("/alarms/{id}/on_way", c -> reply(c, "alarms", x -> x.addProperty("on_way_at", State.now())));
        r.patch("/alarms/{id}/on_site", c -> reply(c, "alarms", x -> x.addProperty("on_site_at", State.now())));
        r.get("/announcements/{id}/read_confirmations", AlarmRepliesArea::readers);
        r.post("/alarms/{id}/user_coordinates", AlarmRepliesArea::coordinates);
    }

    /** NetUserCoordinates {"coordinates": {latitude, longitude, accuracy}, "action_at"}, kept per user and alarm. */
    private static Reply coordinates(Call c) {
        if (c.state.find("alarms", c.param("id")) == null) return Reply.notFound("alarm");
        JsonObject report = c.body(null);
        JsonObject x = new JsonObject();
        x.addProperty("alarm", c.param("id"));
        x.addProperty("user", c.userId());
        x.add("coordinates", report.get("coordinates"));
        x.add("action_at", report.get("action_at"));
        return Reply.created(Call.wrap("id", c.state.add("user_coordinates", x).get("id")));
    }

    /**
     * The user's reply record to the alarm (created on first use). A reply that others see on the
     * alarm stamps its change time; a read confirmation only on an announcement, which lists its
     * readers (the app marks alarms read when it hides them, and a changed alarm comes back unhidden).
     */
    private static Reply reply(Call c, String collection, Consumer<JsonObject> change) {
        return reply(c, collection, true, change);
    }

    private static Reply reply(Call c, String collection, boolean changesAlarm, Consumer<JsonObject> change) {
        JsonObject alarm = c.state.find(collection, c.param("id"));
        if (alarm == null) return Reply.notFound("alarm");
        String id = State.str(alarm, "id") + "/" + c.userId();
        if (c.state.find("alarm_replies", id) == null) {
            JsonObject x = new JsonObject();
            x.addProperty("id", id);
            x.addProperty("alarm", State.str(alarm, "id"));
            x.addProperty("user", c.userId());
            c.state.add("alarm_replies", x);
        }
        c.state.update("alarm_replies", id, change);
        if (changesAlarm) c.state.touch(alarm);
        return Reply.empty();
    }

    /** state "true" or "false"; NetParticipationOptionAnswer {"participation_option", "action_at"}. */
    private static Reply participate(Call c, String collection) {
        String state = c.param("state");
        if (!state.equals("true") && !state.equals("false")) return Reply.error(422, "state", "invalid");
        JsonObject answer = c.body == null ? new JsonObject() : c.body(null);
        JsonObject alarm = c.state.find(collection, c.param("id"));
        if (alarm != null && answer.has("participation_option") && !answer.get("participation_option").isJsonNull()) {
            boolean known = false;
            for (JsonObject o : AlarmsArea.participationOptions(c.state, State.str(alarm, "alarm_type"))) {
                known |= State.str(o, "id").equals(State.str(answer, "participation_option"));
            }
            if (!known) return Reply.error(422, "participation_option", "notfound");
        }
        return reply(c, collection, x -> {
            x.addProperty("participate", state);
            x.add("participation_option", answer.get("participation_option"));
            x.addProperty("participate_at", at(answer));
        });
    }

    /** NetAlarmReadAt {"action_at"}; an announcement also counts the user among its readers. */
    private static Reply read(Call c, String collection) {
        JsonObject readAt = c.body == null ? new JsonObject() : c.body(null);
        JsonObject alarm = c.state.find(collection, c.param("id"));
        boolean announcement = alarm != null && "announcement".equals(State.str(alarm, "alarm_category"));
        if (announcement) {
            List<String> readers = State.strings(alarm, "_read_by");
            if (!readers.contains(c.userId())) readers.add(c.userId());
            alarm.add("_read_by", State.array(readers));
        }
        return reply(c, collection, announcement, x -> {
            if (!x.has("alarm_read_at")) x.addProperty("alarm_read_at", at(readAt));
            x.addProperty("alarm_read", true);
        });
    }

    private static long at(JsonObject body) {
        JsonElement e = body.get("action_at");
        return e == null || e.isJsonNull() ? State.now() : e.getAsLong();
    }

    /** NetAlarmConfirmationList: every user of the location as a receiver, with his replies. */
    private static Reply confirmations(Call c, String collection, boolean archive) {
        JsonObject alarm = c.state.find(collection, c.param("id"));
        if (alarm == null || archive && AlarmsArea.archived(List.of(alarm)).isEmpty()) return Reply.notFound("alarm");
        String location = State.str(c.state.object("location"), "id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : c.state.all("users")) {
            JsonObject x = c.state.find("alarm_replies", State.str(alarm, "id") + "/" + State.str(u, "id"));
            JsonObject v = new JsonObject();
            v.addProperty("id", State.str(alarm, "id") + "/" + State.str(u, "id"));
            v.addProperty("alarm", State.str(alarm, "id"));
            v.addProperty("user", State.str(u, "id"));
            v.addProperty("orig_location", location);
            for (String key : new String[]{"title", "first_name", "last_name", "position", "department", "email", "phone",
                    "cell", "company_name", "location_name"}) {
                v.add(key, u.get(key));
            }
            JsonObject settings = u.getAsJsonObject("settings");
            if (settings != null) {
                v.add("call_type", settings.get("call_type"));
                v.add("additional_information", settings.get("additional_information"));
            }
            v.add("telco", alarm.get("telco"));
            v.addProperty("alarm_read", x != null && x.has("alarm_read"));
            v.addProperty("push_received", x != null && x.has("push_received_at"));
            if (x != null) {
                for (String key : new String[]{"alarm_read_at", "participate", "participation_option", "participate_at", "push_received_at"}) {
                    if (x.has(key)) v.add(key, x.get(key));
                }
            }
            out.add(v);
        }
        return Reply.ok(c.list("confirmations", out, Routes.PLAIN));
    }

    /** NetAnnouncementsReadList: the announcement's readers with the time each read it. */
    private static Reply readers(Call c) {
        JsonObject alarm = c.state.find("alarms", c.param("id"));
        if (alarm == null) return Reply.notFound("announcement");
        List<JsonObject> out = new ArrayList<>();
        for (String user : State.strings(alarm, "_read_by")) {
            JsonObject x = c.state.find("alarm_replies", State.str(alarm, "id") + "/" + user);
            JsonObject v = new JsonObject();
            v.addProperty("user_id", user);
            v.add("read_at", x != null && x.has("alarm_read_at") ? x.get("alarm_read_at") : alarm.get("created_at"));
            out.add(v);
        }
        return Reply.ok(c.list("read_confirmations", out, Routes.PLAIN));
    }

    /** The calling user's own participation, as the alarm answers carry it (NetAlarmGet "participate"). */
    static void addOwn(Call c, JsonObject alarm, JsonObject view) {
        JsonObject x = c.state.find("alarm_replies", State.str(alarm, "id") + "/" + c.userId());
        if (x == null) return;
        view.add("participate", x.get("participate"));
        view.add("participation_option", x.get("participation_option"));
    }
}
