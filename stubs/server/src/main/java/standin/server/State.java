// Stand-in server (for the app's central and tenant servers): the in-memory state all endpoints
// work on, seeded from seed.json. Every record carries its change time in "updated_at" (unix
// seconds); keys starting with "_" are the server's own and never sent.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public final class State {

    /** The location's namespace, as the app's login form sends it. */
    public final String namespace;
    /** Records by collection name (the JSON key of the list answers, e.g. "alarm_types"). */
    private final Map<String, List<JsonObject>> collections = new LinkedHashMap<>();
    /** Single objects of the seed: "location", "heartbeat_config", "tabs_permissions". */
    private final Map<String, JsonObject> objects = new LinkedHashMap<>();
    /** Stored files (alarm attachments) by "alarmId/fileId". */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Open sessions by id: {"id", "user", "bearer", "created_at"}. */
    private final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    private final long loadedAt;
    /** Seconds the server's clock runs ahead of the machine's (see passTime). */
    private static volatile long clockAhead;
    private long idCounter;
    /** Base URL the server is reached at ("http://127.0.0.1:port"), set by StandInServer.start. */
    String host;
    /** Sends a new push over the websocket of its user's sessions (set by StandInServer when it runs one). */
    Consumer<JsonObject> pushOut = p -> { };

    public State(Reader seed) {
        clockAhead = 0;
        loadedAt = now();
        JsonObject root = JsonParser.parseReader(seed).getAsJsonObject();
        namespace = root.get("namespace").getAsString();
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            if (e.getValue().isJsonArray()) {
                List<JsonObject> records = new ArrayList<>();
                for (JsonElement r : e.getValue().getAsJsonArray()) records.add(stamp(r.getAsJsonObject()));
                collections.put(e.getKey(), records);
            } else if (e.getValue().isJsonObject()) {
                objects.put(e.getKey(), stamp(e.getValue().getAsJsonObject()));
            }
        }
    }

    /** The seed named by system property standin.seed, else seed.json from the class path. */
    public static State fromSeed() throws IOException {
        String file = System.getProperty("standin.seed");
        try (InputStream in = file != null ? Files.newInputStream(Path.of(file)) : State.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed.json not on the class path");
            return new State(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    public static long now() {
        return System.currentTimeMillis() / 1000L + clockAhead;
    }

    /** Time passes on the server's clock: what a run on the machine's clock would see after so many seconds. */
    public static void passTime(long seconds) {
        clockAhead += seconds;
    }

    private JsonObject stamp(JsonObject r) {
        if (r.has("id")) {
            if (!r.has("updated_at")) r.addProperty("updated_at", loadedAt);
            if (!r.has("created_at")) r.add("created_at", r.get("updated_at"));
        }
        return r;
    }

    public synchronized String newId() {
        return String.format("%08x%016x", now(), ++idCounter);
    }

    private List<JsonObject> records(String collection) {
        return collections.computeIfAbsent(collection, k -> new ArrayList<>());
    }

    /** Live (not deleted) records of a collection. The objects are the state's own. */
    public synchronized List<JsonObject> all(String collection) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : records(collection)) if (!isDeleted(r)) out.add(r);
        return out;
    }

    /** Records changed after the given unix time, deleted ones included. */
    public synchronized List<JsonObject> changedAfter(String collection, long unixSeconds) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : records(collection)) if (r.get("updated_at").getAsLong() > unixSeconds) out.add(r);
        return out;
    }

    /** The live record with this id, or null. */
    public synchronized JsonObject find(String collection, String id) {
        for (JsonObject r : records(collection)) if (id != null && id.equals(str(r, "id")) && !isDeleted(r)) return r;
        return null;
    }

    public synchronized JsonObject object(String name) {
        return objects.get(name);
    }

    /** Stores a new record (an id is given if it has none) and stamps its times. */
    public synchronized JsonObject add(String collection, JsonObject record) {
        if (!record.has("id")) record.addProperty("id", newId());
        record.addProperty("created_at", now());
        record.addProperty("updated_at", now());
        records(collection).add(record);
        return record;
    }

    /** Changes a record (or a single object, with collection null) and stamps its change time. */
    public synchronized JsonObject update(String collection, String id, Consumer<JsonObject> change) {
        JsonObject r = collection == null ? object(id) : find(collection, id);
        if (r != null) {
            change.accept(r);
            touch(r);
        }
        return r;
    }

    /** Flags a record deleted; deltas then carry it with "deleted": true. */
    public synchronized boolean delete(String collection, String id) {
        return update(collection, id, r -> r.addProperty("deleted", true)) != null;
    }

    public synchronized void touch(JsonObject record) {
        record.addProperty("updated_at", now());
    }

    /** Last change time of a collection or single object (load time when it holds nothing). */
    public synchronized long lastChange(String name) {
        JsonObject o = objects.get(name);
        if (o != null) return o.get("updated_at").getAsLong();
        long last = loadedAt;
        for (JsonObject r : records(name)) last = Math.max(last, r.get("updated_at").getAsLong());
        return last;
    }

    public synchronized void putFile(String key, byte[] bytes) {
        files.put(key, bytes);
    }

    /** A stored file's bytes ("alarmId/fileId"), or null. */
    public synchronized byte[] file(String key) {
        return files.get(key);
    }

    public synchronized JsonObject openSession(JsonObject user, String bearer) {
        JsonObject s = new JsonObject();
        s.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        s.addProperty("user", str(user, "id"));
        s.addProperty("bearer", bearer);
        s.addProperty("created_at", now());
        sessions.put(str(s, "id"), s);
        return s;
    }

    /** The open session with this id whose user still exists, or null. */
    public synchronized JsonObject session(String id) {
        JsonObject s = id == null ? null : sessions.get(id);
        return s != null && find("users", str(s, "user")) != null ? s : null;
    }

    public synchronized boolean closeSession(String id) {
        return sessions.remove(id) != null;
    }

    public synchronized List<JsonObject> sessions() {
        return new ArrayList<>(sessions.values());
    }

    /** The user with this e-mail address (case ignored), or null. */
    public synchronized JsonObject userByEmail(String email) {
        for (JsonObject u : all("users")) if (email != null && email.equalsIgnoreCase(str(u, "email"))) return u;
        return null;
    }

    /** What the app sees of a record: a copy without the server's own "_" keys. */
    public static JsonObject view(JsonObject record) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : record.entrySet()) {
            if (!e.getKey().startsWith("_")) out.add(e.getKey(), e.getValue().deepCopy());
        }
        return out;
    }

    static boolean isDeleted(JsonObject r) {
        return r.has("deleted") && r.get("deleted").getAsBoolean();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }

    static JsonArray array(Iterable<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }
}
