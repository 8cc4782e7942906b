// Stand-in server (for the app's tenant server, WSITasAuthorization and sessionInformation):
// login creates a session, GET shows it, DELETE ends it.
package standin.server;

import com.google.gson.JsonObject;

final class SessionsArea implements Routes.Area {

    @Override
    public void register(Routes r) {
        r.open("POST", "/sessions", SessionsArea::login);
        r.open("GET", "/sessions/{id}", c -> {
            JsonObject s = c.state.session(c.param("id"));
            return s == null ? Reply.notFound("session") : Reply.ok(sessionJson(c.state, s));
        });
        r.open("DELETE", "/sessions/{id}", c -> c.state.closeSession(c.param("id")) ? Reply.empty() : Reply.notFound("session"));
    }

    /** NetLoginCredentials: email, password, namespace, bearer. */
    private static Reply login(Call c) {
        JsonObject cred = c.body(null);
        if (!c.state.namespace.equalsIgnoreCase(State.str(cred, "namespace"))) return Reply.notFound("namespace");
        JsonObject user = c.state.userByEmail(State.str(cred, "email"));
        if (user == null) return Reply.notFound("user");
        String password = State.str(user, "_password");
        if (password == null || !password.equals(State.str(cred, "password"))) return Reply.error(401, "password", "invalid");
        JsonObject session = c.state.openSession(user, State.str(cred, "bearer"));
        return Reply.created(sessionJson(c.state, session));
    }

    /** NetSession: {"session": id, "namespace", "settings": NetSessionSettings}. */
    static JsonObject sessionJson(State s, JsonObject session) {
        JsonObject user = s.find("users", State.str(session, "user"));
        JsonObject settings = new JsonObject();
        settings.addProperty("id", State.str(user, "id"));
        settings.addProperty("location", State.str(s.object("location"), "id"));
        for (String key : new String[]{"lang", "first_name", "last_name", "role"}) {
            if (user.has(key)) settings.add(key, user.get(key));
        }
        JsonObject heartbeat = HeartbeatArea.activeOf(s, State.str(user, "id"));
        if (heartbeat != null) settings.add("active_heartbeat_timer", State.view(heartbeat));
        JsonObject out = new JsonObject();
        out.addProperty("session", State.str(session, "id"));
        out.addProperty("namespace", s.namespace);
        out.add("settings", settings);
        return out;
    }
}
