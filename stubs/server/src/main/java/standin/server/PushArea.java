// Stand-in server (for the app's tenant server): pushes. A change to an alarm becomes one push per
// recipient, kept in the state ("pushes") with the keys of an FCM data message; it goes out at
// once over the websocket of the recipient's sessions (PushSocket), and a push for a user with a
// registered FCM token waits under "_fcm" for the host, who plays Google's part and hands it to
// the app. The app registers its token, acknowledges each push and asks for test pushes.
package standin.server;

import com.google.gson.JsonObject;

import java.util.List;

public final class PushArea implements Routes.Area {
    public static final int NEW = 1, UPDATED = 2, ENDED = 3;
    static final String ALARM = "1", MISSED_PERSON = "2", EXTERNAL = "3";

    @Override
    public void register(Routes r) {
        // NetUserPushNotificationId: {"provider", "push_id"}; a new token replaces the old one
        r.patch("/me/push_id", c -> {
            JsonObject in = c.body(null);
            if (State.str(in, "push_id") == null) return Reply.error(422, "push_id", "blank");
            c.user.add("_push_id", in.get("push_id"));
            c.user.add("_push_provider", in.get("provider"));
            return Reply.empty();
        });
        r.patch("/alarms/{alarm_id}/push_received/{atomic_id}", c -> received(c, "alarms"));
        r.patch("/alarms/external/{alarm_id}/push_received/{atomic_id}", c -> received(c, "external_alarms"));
        // NetTestPush {"data"}: a push without an alarm that carries the key back
        r.patch("/me/push_test/fcm", c -> test(c, true));
        r.patch("/me/push_test/tunnel", c -> test(c, false));
    }

    /** NetAlarmReadAt {"action_at"}: stored under "received_pushes" for a push this user was sent. */
    private static Reply received(Call c, String collection) {
        String alarmId = c.param("alarm_id"), atomicId = c.param("atomic_id");
        if (c.state.find(collection, alarmId) == null) return Reply.notFound("alarm");
        boolean sent = false;
        for (JsonObject p : c.state.all("pushes")) {
            sent |= alarmId.equals(State.str(p, "alarm_id")) && c.userId().equals(State.str(p, "_to"))
                    && (atomicId.equals(State.str(p, "atomic_id")) || atomicId.equals(State.str(p, "push_id")));
        }
        if (!sent) return Reply.error(422, "atomic_id", "notfound");
        JsonObject r = new JsonObject();
        r.addProperty("alarm_id", alarmId);
        r.addProperty("atomic_id", atomicId);
        r.addProperty("user", c.userId());
        if (c.body != null && c.body.isJsonObject()) r.add("action_at", c.body(null).get("action_at"));
        c.state.add("received_pushes", r);
        return Reply.empty();
    }

    private static Reply test(Call c, boolean fcm) {
        String data = State.str(c.body(null), "data");
        if (fcm && State.str(c.user, "_push_id") == null) return Reply.error(422, "push_id", "missing");
        JsonObject p = new JsonObject();
        p.addProperty("data", data);
        send(c.state, p, c.userId(), fcm);
        return Reply.empty();
    }

    /** One push of an alarm change (kind NEW, UPDATED, ENDED) to each user of the location. */
    public static void alarmChanged(State s, String collection, JsonObject alarm, int kind, String byUser) {
        List<JsonObject> users = s.all("users");
        String atomicId = s.newId();
        for (JsonObject u : users) {
            send(s, alarmPush(s, collection, alarm, atomicId, "external_alarms".equals(collection) ? EXTERNAL : ALARM, kind, byUser), State.str(u, "id"), true);
        }
    }

    /** A missed-person push of an evacuation alarm to each of these users. */
    public static void missedPersons(State s, JsonObject alarm, List<String> userIds, String byUser) {
        String atomicId = s.newId();
        for (String id : userIds) send(s, alarmPush(s, "alarms", alarm, atomicId, MISSED_PERSON, NEW, byUser), id, true);
    }

    private static JsonObject alarmPush(State s, String collection, JsonObject alarm, String atomicId, String type, int kind, String byUser) {
        JsonObject alarmType = s.find("alarm_types", State.str(alarm, "alarm_type"));
        JsonObject p = new JsonObject();
        p.addProperty("alarm_id", State.str(alarm, "id"));
        p.addProperty("atomic_id", atomicId);
        p.addProperty("user_id", byUser == null ? "" : byUser);
        p.addProperty("location_id", "external_alarms".equals(collection) ? State.str(alarm, "location") : State.str(s.object("location"), "id"));
        p.addProperty("message", State.str(alarm, "title"));
        p.addProperty("sound", "alarm.wav");
        p.addProperty("type", type);
        p.addProperty("kind", String.valueOf(kind));
        p.addProperty("critical", String.valueOf(alarmType != null && alarmType.has("prio_key") && alarmType.get("prio_key").getAsInt() == 1));
        return p;
    }

    /** Stores the push for the user, hands it to the websocket, and to FCM when the user has a token. */
    private static void send(State s, JsonObject push, String userId, boolean fcm) {
        JsonObject p = push.deepCopy();
        p.addProperty("push_id", s.newId());
        p.addProperty("_to", userId);
        String token = State.str(s.find("users", userId), "_push_id");
        if (fcm && token != null) p.addProperty("_fcm", token);
        s.add("pushes", p);
        s.pushOut.accept(p);
    }
}
