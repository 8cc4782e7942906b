// Stand-in server (for the app's tenant server): the session user's own data under /me, and the
// responsibilities (self management) they choose from.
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
        r.get("/me/responsibilities.ids", c -> Reply.ok(State.array(State.strings(c.user, "_responsibilities"))));
        // NetIDListModify: [[ids to add], [ids to remove]]
        r.patch("/me/responsibilities.ids", c -> {
            if (c.body == null || !c.body.isJsonArray() || c.body.getAsJsonArray().size() != 2) {
                throw new IllegalArgumentException("body must be [[add], [remove]]");
            }
            Set<String> ids = new LinkedHashSet<>(State.strings(c.user, "_responsibilities"));
            for (JsonElement id : c.body.getAsJsonArray().get(0).getAsJsonArray()) {
                if (c.state.find("responsibilities", id.getAsString()) == null) return Reply.notFound("responsibility");
                ids.add(id.getAsString());
            }
            for (JsonElement id : c.body.getAsJsonArray().get(1).getAsJsonArray()) ids.remove(id.getAsString());
            c.state.update("users", c.userId(), u -> u.add("_responsibilities", State.array(ids)));
            return Reply.empty();
        });
        r.list("/responsibilities", "responsibilities", "responsibilities", false, Routes.PLAIN);
    }
}
