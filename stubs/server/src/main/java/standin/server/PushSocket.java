// Stand-in server (for the app's tenant server): the push websocket the app opens at
// wss://<tenant host>/api/wsv1/alarms/ with its session header. The app drops the tenant port, so
// it answers there only on 443: it listens on 127.0.0.1, port from standin.wss.port (none: no
// websocket; the README's start command sets 443). TLS uses the key store the JVM settings name
// (javax.net.ssl.keyStore, made by the build); the app's side trusts that certificate through the
// JVM's trust store. A small RFC 6455 server: the upgrade, each push of the session's user as a
// text frame, pong for ping, close for close.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class PushSocket {
    static final String PATH = "/api/wsv1/alarms";
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final Gson GSON = new Gson();

    private final State state;
    private final ServerSocket server;
    private final ExecutorService pool;
    private final List<Peer> peers = new CopyOnWriteArrayList<>();

    private PushSocket(State state, int port, ExecutorService pool) throws IOException, GeneralSecurityException {
        this.state = state;
        this.pool = pool;
        SSLContext tls = tls();
        server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        state.pushOut = this::push;
        pool.execute(this::accept);
    }

    /** A TLS context with the key of the key store the JVM settings name (javax.net.ssl.keyStore), or null without one. */
    static SSLContext tls() throws IOException, GeneralSecurityException {
        String file = System.getProperty("javax.net.ssl.keyStore");
        if (file == null) return null;
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    /**
     * The websocket on the port of standin.wss.port (env STANDIN_WSS_PORT), or null when none is
     * set or it can't run here (the reason is printed).
     */
    static PushSocket open(State state, ExecutorService pool) {
        String setting = System.getProperty("standin.wss.port", System.getenv("STANDIN_WSS_PORT"));
        if (setting == null || setting.isBlank()) return null;
        int port = Integer.parseInt(setting.trim());
        if (System.getProperty("javax.net.ssl.keyStore") == null) {
            System.out.println("stand-in server: no push websocket (javax.net.ssl.keyStore not set)");
            return null;
        }
        try {
            return new PushSocket(state, port, pool);
        } catch (IOException | GeneralSecurityException e) {
            System.out.println("stand-in server: no push websocket on port " + port + ": " + e);
            return null;
        }
    }

    int connections() {
        return peers.size();
    }

    void close() {
        try {
            server.close();
            for (Peer p : peers) p.socket.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            String key = headers.get("sec-websocket-key");
            String sessionId = headers.get("x-evalarm-api-session");
            JsonObject session = state.session(sessionId);
            String status = request.length < 2 || !request[1].replaceAll("/+$", "").equals(PATH) || key == null ? "404 Not Found"
                    : session == null ? "401 Unauthorized" : null;
            System.out.println("WSS " + (request.length < 2 ? "?" : request[1]) + " -> " + (status == null ? "101" : status));
            if (status != null) {
                out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Peer peer = new Peer(socket, sessionId, State.str(session, "user"));
            peers.add(peer);
            try {
                read(in, peer);
            } finally {
                peers.remove(peer);
            }
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            // the connection ended
        }
    }

    /** Reads the app's frames (masked): ping gets pong, close gets close and ends the connection. */
    private static void read(InputStream in, Peer peer) throws IOException {
        while (true) {
            int b0 = in.read(), b1 = in.read();
            if (b0 < 0 || b1 < 0) return;
            long length = b1 & 0x7f;
            int extra = length == 126 ? 2 : length == 127 ? 8 : 0;
            if (extra > 0) {
                length = 0;
                for (byte b : in.readNBytes(extra)) length = (length << 8) | (b & 0xff);
            }
            byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
            byte[] payload = in.readNBytes((int) length);
            if (mask != null) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            int opcode = b0 & 0x0f;
            if (opcode == 0x8) {
                peer.send(0x8, payload);
                return;
            }
            if (opcode == 0x9) peer.send(0xA, payload);
        }
    }

    /** Sends the push to the open connections of its user's live sessions. */
    private void push(JsonObject p) {
        byte[] text = GSON.toJson(State.view(p)).getBytes(StandardCharsets.UTF_8);
        for (Peer peer : peers) {
            if (peer.user.equals(State.str(p, "_to")) && state.session(peer.sessionId) != null) peer.send(0x1, text);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.US_ASCII);
    }

    private record Peer(Socket socket, String sessionId, String user) {
        /** One unmasked frame, as a server sends. */
        synchronized void send(int opcode, byte[] payload) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(0x80 | opcode);
                if (payload.length < 126) {
                    out.write(payload.length);
                } else {
                    out.write(126);
                    out.write(payload.length >> 8);
                    out.write(payload.length & 0xff);
                }
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
