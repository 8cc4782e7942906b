// Stand-in server (for the app's central and tenant servers): the route table. Tenant routes live
// under /api/v1 and need a live session unless registered open; central routes sit at the root.
package standin.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Routes {
    static final String TAS = "/api/v1";

    interface Handler {
        Reply handle(Call c);
    }

    /** How a record is shown in a list answer; null leaves it out. */
    interface View {
        JsonObject render(Call c, JsonObject record);
    }

    static final View PLAIN = (c, r) -> State.view(r);

    /** One area's endpoints (sessions, alarms, tasks ...), all registered in StandInServer. */
    interface Area {
        void register(Routes r);
    }

    record Route(String method, String[] parts, boolean open, Handler handler) {
    }

    record Match(Route route, Map<String, String> params) {
    }

    private final List<Route> routes = new ArrayList<>();

    void add(String method, String path, boolean open, Handler h) {
        routes.add(new Route(method, path.substring(1).split("/"), open, h));
    }

    void get(String path, Handler h) {
        add("GET", TAS + path, false, h);
    }

    void post(String path, Handler h) {
        add("POST", TAS + path, false, h);
    }

    void patch(String path, Handler h) {
        add("PATCH", TAS + path, false, h);
    }

    void delete(String path, Handler h) {
        add("DELETE", TAS + path, false, h);
    }

    /** A tenant route that needs no session (login, guest registration). */
    void open(String method, String path, Handler h) {
        add(method, TAS + path, true, h);
    }

    /** A central server route. */
    void central(String method, String path, Handler h) {
        add(method, path, true, h);
    }

    /** GET path (live records, if full) and GET path/after/{unix_timestamp} (changed ones, deleted included), both under key. */
    void list(String path, String collection, String key, boolean full, View view) {
        if (full) get(path, c -> Reply.ok(c.list(key, c.state.all(collection), view)));
        get(path + "/after/{unix_timestamp}", c -> Reply.ok(c.list(key, c.state.changedAfter(collection, c.after()), view)));
    }

    /** The route for method and path; literal segments win over {params}. */
    Match match(String method, String[] parts) {
        Match best = null;
        int bestLiterals = -1;
        for (Route r : routes) {
            if (!r.method.equals(method) || r.parts.length != parts.length) continue;
            Map<String, String> params = new HashMap<>();
            int literals = 0;
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) {
                String p = r.parts[i];
                if (p.startsWith("{")) params.put(p.substring(1, p.length() - 1), parts[i]);
                else if (p.equals(parts[i])) literals++;
                else ok = false;
            }
            if (ok && literals > bestLiterals) {
                best = new Match(r, params);
                bestLiterals = literals;
            }
        }
        return best;
    }
}
