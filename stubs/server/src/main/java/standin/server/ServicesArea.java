// Stand-in server (for the app's tenant server): the location's external services (ESPA,
// transducer), filtered by type_in when given, and their maintenance mode: a whole service
// (POST/DELETE .../maintenance) or single rules (PATCH with the changed regexps or handlers).
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class ServicesArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.get("/external_services", c -> {
            List<String> types = c.query("type_in");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject s : c.state.all("external_services")) {
                if (types.isEmpty() || types.contains(State.str(s, "type"))) out.add(s);
            }
            return Reply.ok(c.list("external_services", out, Routes.PLAIN));
        });
        r.post("/external_services/{type}/{name}/maintenance", c -> switchAll(c, "maintenance"));
        r.delete("/external_services/{type}/{name}/maintenance", c -> switchAll(c, "on"));
        // NetExternalServicePatch / NetExternalServiceTransducerPatch under "external_service".
        r.patch("/external_services/{type}/{name}", c -> {
            JsonObject in = c.body("external_service");
            return change(c, s -> {
                for (String key : new String[]{"regexps", "handlers"}) if (in.has(key)) s.add(key, in.get(key).deepCopy());
            });
        });
    }

    private static Reply switchAll(Call c, String status) {
        return change(c, s -> forEachRule(s, rule -> rule.addProperty("status", status)));
    }

    /** Applies a change to the service of the path; its maintenance flag follows its rules. */
    private static Reply change(Call c, java.util.function.Consumer<JsonObject> change) {
        for (JsonObject s : c.state.all("external_services")) {
            if (c.param("type").equals(State.str(s, "type")) && c.param("name").equals(State.str(s, "name"))) {
                c.state.update("external_services", State.str(s, "id"), x -> {
                    change.accept(x);
                    boolean[] any = {false};
                    forEachRule(x, rule -> any[0] |= "maintenance".equals(State.str(rule, "status")));
                    x.addProperty("maintenance", any[0]);
                });
                return Reply.empty();
            }
        }
        return Reply.notFound("external_service");
    }

    /** The {"re", "status"} rules: in "regexps" (espa) or in each handler's "regexps" (transducer). */
    private static void forEachRule(JsonObject service, java.util.function.Consumer<JsonObject> action) {
        List<JsonObject> groups = new ArrayList<>();
        if (service.has("regexps") && service.get("regexps").isJsonObject()) groups.add(service.getAsJsonObject("regexps"));
        if (service.has("handlers") && service.get("handlers").isJsonArray()) {
            for (JsonElement h : service.getAsJsonArray("handlers")) {
                if (h.isJsonObject() && h.getAsJsonObject().has("regexps")) groups.add(h.getAsJsonObject().getAsJsonObject("regexps"));
            }
        }
        for (JsonObject group : groups) {
            for (String key : group.keySet()) {
                if (!group.get(key).isJsonArray()) continue;
                for (JsonElement rule : group.getAsJsonArray(key)) if (rule.isJsonObject()) action.accept(rule.getAsJsonObject());
            }
        }
    }
}
