// Stand-in server (for the app's tenant server): the session user's own data under /me (profile,
// responsibilities, push schedule, push tests, account deletion request), and the responsibilities
// (self management) they choose from.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

final class MeArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.get("/me/tabs_permissions", c -> {
            JsonArray tabs = c.state.object("tabs_permissions").getAsJsonArray(c.role());
            return Reply.ok(Call.wrap("tabs_permissions", tabs == null ? new JsonArray() : tabs.deepCopy()));
        });
        // NetPushSchedule: {"push_schedule": {"limit_sound", "days": [...]}}
        r.get("/me/push_schedule", c -> {
            JsonObject schedule = c.user.getAsJsonObject("_push_schedule");
            if (schedule == null) {
                schedule = new JsonObject();
                schedule.addProperty("limit_sound", false);
                schedule.add("days", new JsonArray());
            }
            return Reply.ok(Call.wrap("push_schedule", schedule.deepCopy()));
        });
        r.patch("/me/push_schedule", c -> {
            JsonObject schedule = c.body("push_schedule").deepCopy();
            c.state.update("users", c.userId(), u -> u.add("_push_schedule", schedule));
            return Reply.empty();
        });
        r.get("/me/responsibilities.ids", c -> Reply.ok(State.array(State.strings(c.user, "_responsibilities"))));
        // NetIDListModify: [[ids to add], [ids to remove]]
        r.patch("/me/responsibilities.ids", c -> {
            JsonArray change = c.body.getAsJsonArray();
            Set<String> ids = new LinkedHashSet<>(State.strings(c.user, "_responsibilities"));
            for (JsonElement id : change.get(0).getAsJsonArray()) {
                if (c.state.find("responsibilities", id.getAsString()) == null) return Reply.notFound("responsibility");
                ids.add(id.getAsString());
            }
            for (JsonElement id : change.get(1).getAsJsonArray()) ids.remove(id.getAsString());
            c.state.update("users", c.userId(), u -> u.add("_responsibilities", State.array(ids)));
            return Reply.empty();
        });
        r.patch("/me/{id}", MeArea::updateProfile);
        // The account is not removed at once: the request is kept for the location's administrator.
        r.delete("/me/user", c -> {
            c.state.update("users", c.userId(), u -> u.addProperty("_deletion_requested_at", State.now()));
            return Reply.empty();
        });
        // A push test: the key is kept with its channel; the push carrying it goes out through that
        // channel (FCM or the tunnel), which is the host's part.
        for (String channel : new String[]{"fcm", "tunnel"}) {
            r.patch("/me/push_test/" + channel, c -> {
                String data = State.str(c.body(null), "data");
                if (data == null || data.isBlank()) return Reply.error(422, "data", "blank");
                JsonObject test = new JsonObject();
                test.addProperty("user", c.userId());
                test.addProperty("channel", channel);
                test.addProperty("data", data);
                c.state.add("push_tests", test);
                return Reply.empty();
            });
        }
        r.list("/responsibilities", "responsibilities", "responsibilities", false, Routes.PLAIN);
    }

    private static final String PHONE = "\\+?[0-9 ()/-]*";

    /** NetUserUpdate under "user": names, position, department, and the contact settings. */
    private static Reply updateProfile(Call c) {
        if (!c.param("id").equals(c.userId())) return Reply.error(403, "user", "forbidden");
        JsonObject in = c.body("user");
        JsonObject settings = in.has("settings") && in.get("settings").isJsonObject() ? in.getAsJsonObject("settings") : new JsonObject();
        for (String key : new String[]{"first_name", "last_name"}) {
            if (in.has(key) && (State.str(in, key) == null || State.str(in, key).isBlank())) return Reply.error(422, key, "blank");
        }
        for (String key : new String[]{"phone", "cell"}) {
            String value = State.str(settings, key);
            if (value != null && !value.matches(PHONE)) return Reply.error(422, key, "invalid_format");
        }
        c.state.update("users", c.userId(), u -> {
            for (String key : new String[]{"title", "first_name", "last_name", "position", "department"}) {
                if (in.has(key)) u.add(key, in.get(key));
            }
            JsonObject mine = u.getAsJsonObject("settings");
            for (String key : new String[]{"phone", "cell", "sms_type", "call_type", "additional_information"}) {
                if (settings.has(key)) mine.add(key, settings.get(key));
            }
            for (String key : new String[]{"phone", "cell"}) {
                if (settings.has(key)) u.add(key, settings.get(key));
            }
        });
        return Reply.empty();
    }
}
