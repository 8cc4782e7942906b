// Stand-in server (for the app's central and tenant servers): one request as a handler sees it.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

final class Call {
    final State state;
    final Map<String, String> params;
    final Map<String, List<String>> query;
    final JsonElement body;
    /** The session of the X-EVALARM-API-SESSION header and its user (null on open routes without one). */
    final JsonObject session;
    final JsonObject user;
    /** The parts of a multipart/form-data body (file uploads), else null. */
    List<Multipart.Part> multipart;
    /** The request's headers. */
    com.sun.net.httpserver.Headers headers;

    Call(State state, Map<String, String> params, Map<String, List<String>> query, JsonElement body, JsonObject session) {
        this.state = state;
        this.params = params;
        this.query = query;
        this.body = body;
        this.session = session;
        this.user = session == null ? null : state.find("users", State.str(session, "user"));
    }

    String param(String name) {
        return params.get(name);
    }

    /** The {unix_timestamp} path value. */
    long after() {
        return Long.parseLong(param("unix_timestamp"));
    }

    String header(String name) {
        return headers == null ? null : headers.getFirst(name);
    }

    List<String> query(String name) {
        return query.getOrDefault(name, List.of());
    }

    /** The request body; with a wrapper name, the object under that key (ObjectWrapperSerializer's {"alarm":{...}}). */
    JsonObject body(String wrapper) {
        if (body == null || !body.isJsonObject()) throw new IllegalArgumentException("JSON object body expected");
        JsonObject o = body.getAsJsonObject();
        if (wrapper == null) return o;
        if (!o.has(wrapper) || !o.get(wrapper).isJsonObject()) throw new IllegalArgumentException("body needs \"" + wrapper + "\"");
        return o.getAsJsonObject(wrapper);
    }

    String userId() {
        return State.str(user, "id");
    }

    String role() {
        return State.str(user, "role");
    }

    /** A list answer as the app's EvaNetBaseListWrapper models read it: items under key, total, timestamp. */
    JsonObject list(String key, List<JsonObject> records, Routes.View view) {
        JsonArray items = new JsonArray();
        for (JsonObject r : records) {
            JsonObject v = view.render(this, r);
            if (v != null) items.add(v);
        }
        JsonObject out = new JsonObject();
        out.add(key, items);
        out.addProperty("total", items.size());
        // one second back, so a change within the answer's second is fetched again next time
        out.addProperty("timestamp", State.now() - 1);
        return out;
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject out = new JsonObject();
        out.add(key, value);
        return out;
    }
}
