// Stand-in server: a small working replacement for the app's central server (CAS, the address in
// R.string.cfg_address_cas_server) and its tenant server (TAS, under /api/v1), written from the
// app's Retrofit interfaces (WSICentralApplicationServer, WSITasAuthorization,
// WSITenantsApplicationServer) and its Net* models. Plain JDK HTTP server + Gson on 127.0.0.1; all
// answers come from the in-memory State seeded from seed.json.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** Sent on every answer; the app checks that the first two parts match its own. */
    public static final String API_VERSION = "2.1.8";
    public static final int DEFAULT_PORT = 18480;

    /** Every area of endpoints, registered in this one place. */
    static final List<Routes.Area> AREAS = List.of(
            new CentralArea(), new SessionsArea(), new UsersArea(), new MeArea(), new LocationArea(),
            new AlarmTypesArea(), new AlarmsArea(), new AlarmRepliesArea(), new ExternalAlarmsArea(), new TasksArea(),
            new ContactsArea(), new DocumentsArea(), new MapsArea(), new HeartbeatArea(),
            new EvacuationsArea(), new VisitorsArea(), new ServicesArea(), new PushArea(), new FilesArea(), new TranslateArea(),
            new TelcoArea());

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final State state;
    private final Routes routes = new Routes();
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final PushSocket pushSocket;

    /** The requests served, "METHOD /path", in order: what the app asked for. */
    public final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    private StandInServer(int port, State state) throws IOException {
        this.state = state;
        for (Routes.Area area : AREAS) area.register(routes);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        state.host = "http://127.0.0.1:" + http.getAddress().getPort();
        SSLContext tls;
        try {
            tls = PushSocket.tls();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        if (tls == null) {
            https = null;
        } else {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.tls.port", 0)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", this::handle);
            https.setExecutor(pool);
            state.host = "https://127.0.0.1:" + https.getAddress().getPort();
        }
        pushSocket = PushSocket.open(state, pool);
    }

    /** Starts a server with the seed's state on 127.0.0.1:port (0 picks a free port). */
    public static StandInServer start(int port) throws IOException {
        return start(port, State.fromSeed());
    }

    public static StandInServer start(int port, State state) throws IOException {
        StandInServer server = new StandInServer(port, state);
        server.http.start();
        if (server.https != null) server.https.start();
        return server;
    }

    public void stop() {
        if (pushSocket != null) pushSocket.close();
        http.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
    }

    /** The live state: tests may read it and change records (State.update/add/delete stamp the change time). */
    public State state() {
        return state;
    }

    /** Whether the push websocket runs (it needs the key store and its port, see PushSocket). */
    public boolean hasPushSocket() {
        return pushSocket != null;
    }

    /** The open push websocket connections. */
    public int pushConnections() {
        return pushSocket == null ? 0 : pushSocket.connections();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:port": the central server's base and the tenant host it hands out. */
    public String url() {
        return state.host;
    }

    /** Port from system property standin.port, else env STANDIN_PORT, else 18480. */
    public static int configuredPort() {
        String p = System.getProperty("standin.port", System.getenv("STANDIN_PORT"));
        return p == null || p.isBlank() ? DEFAULT_PORT : Integer.parseInt(p.trim());
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(configuredPort());
        System.out.println("stand-in server on " + server.url() + " (namespace " + server.state.namespace + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException | JsonParseException e) {
            reply = Reply.error(422, "request", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, "server", String.valueOf(e));
        }
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status());
        ex.getResponseHeaders().add("X-EVALARM-API-VERSION", API_VERSION);
        if (reply.body() == null && reply.bytes() == null) {
            ex.sendResponseHeaders(reply.status(), -1);
        } else {
            byte[] bytes = reply.bytes() != null ? reply.bytes() : GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", reply.bytes() != null ? reply.type() : "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.status(), bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private Reply dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        Routes.Match m = routes.match(ex.getRequestMethod(), path.isEmpty() ? new String[0] : path.substring(1).split("/"));
        if (m == null) return Reply.notFound("route");
        JsonObject session = state.session(ex.getRequestHeaders().getFirst("X-EVALARM-API-SESSION"));
        if (!m.route().open() && session == null) return Reply.error(401, "session", "invalid");
        byte[] raw = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean json = type == null || !type.startsWith("multipart/");
        String text = json ? new String(raw, StandardCharsets.UTF_8) : "";
        JsonElement body = text.isBlank() ? null : JsonParser.parseString(text);
        Call call = new Call(state, m.params(), query(ex.getRequestURI().getRawQuery()), body, session);
        if (!json) call.multipart = Multipart.parse(raw, type);
        call.headers = ex.getRequestHeaders();
        synchronized (state) {
            HeartbeatArea.raiseLapsed(state);
            return m.route().handler().handle(call);
        }
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return out;
    }
}
