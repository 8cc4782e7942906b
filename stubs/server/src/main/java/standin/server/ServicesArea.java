// Stand-in server (for the app's tenant server): the location's external services (ESPA,
// transducer), filtered by type_in when given.
package standin.server;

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
    }
}
