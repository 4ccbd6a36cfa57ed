// Stand-in for the app's backend (passport, admin, hub, Faye servers), not the real service: Faye server.
package stubs.backend;

import static stubs.backend.Http.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Bayeux over WebSocket (API.md §3) on its own port: a small RFC 6455 server (handshake, text,
 * ping/pong, close; any path) and the Faye meta channels handshake / connect (held until a
 * timeout) / subscribe / unsubscribe / disconnect. The only channel a user may subscribe to is the
 * one GET H/subscriptions gave ("/spaces/{space id}/users/{user id}") plus any channel offered to
 * him by a "subscribe" push. The server publishes {"type":"message"} and {"type":"subscribe"}
 * payloads; clients may not publish.
 */
public final class Faye {
    static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /** How long /meta/connect is held before it is answered (ms). */
    public volatile long holdMs = Long.getLong("backend.faye.holdMs", 25000L);

    private ServerSocket server;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    /** account id -> channels offered by a "subscribe" push. */
    private final Map<String, Set<String>> offered = new ConcurrentHashMap<>();
    private ScheduledExecutorService timer;

    public static String userChannel(String spaceId, String userId) {
        return "/spaces/" + spaceId + "/users/" + userId;
    }

    /** One Bayeux client (one handshake) on a socket. */
    final class Client {
        final String id;
        final Conn conn;
        final String accountId;
        final String spaceId;
        final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
        String pendingConnectId;
        ScheduledFuture<?> pendingTimer;

        Client(String id, Conn conn, String accountId, String spaceId) {
            this.id = id;
            this.conn = conn;
            this.accountId = accountId;
            this.spaceId = spaceId;
        }
    }

    /** One WebSocket connection. */
    final class Conn implements Runnable {
        final Socket socket;
        InputStream in;
        OutputStream out;
        volatile boolean closed;
        boolean closeSent;

        Conn(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                in = new BufferedInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                if (!upgrade()) {
                    return;
                }
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                while (!closed) {
                    int b0 = in.read();
                    if (b0 < 0) break;
                    int b1 = readByte();
                    boolean fin = (b0 & 0x80) != 0;
                    int opcode = b0 & 0x0F;
                    long len = b1 & 0x7F;
                    if (len == 126) len = (readByte() << 8) | readByte();
                    else if (len == 127) {
                        len = 0;
                        for (int i = 0; i < 8; i++) len = (len << 8) | readByte();
                    }
                    byte[] mask = null;
                    // Unmasked client frames are accepted and used as they arrive, whereas RFC
                    // 6455 has a server close the connection on any unmasked frame from a client.
                    if ((b1 & 0x80) != 0) {
                        mask = new byte[4];
                        readFully(mask);
                    }
                    byte[] payload = new byte[(int) len];
                    readFully(payload);
                    if (mask != null) {
                        for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                    }
                    if (opcode == 0x8) {
                        sendFrame(0x8, payload);
                        break;
                    } else if (opcode == 0x9) {
                        sendFrame(0xA, payload);
                    } else if (opcode == 0x1 || opcode == 0x0 || opcode == 0x2) {
                        message.write(payload);
                        if (fin) {
                            String text = new String(message.toByteArray(), StandardCharsets.UTF_8);
                            message.reset();
                            onText(this, text);
                        }
                    }
                }
            } catch (IOException e) {
                // the peer went away
            } finally {
                close();
            }
        }

        /** Reads the HTTP upgrade request and answers 101; anything else gets 400. */
        boolean upgrade() throws IOException {
            Map<String, String> headers = new HashMap<>();
            String requestLine = readLine();
            String line;
            while ((line = readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            // Only the Upgrade and Sec-WebSocket-Key headers are looked at. The request method and
            // Sec-WebSocket-Version are never checked, while RFC 6455 asks for a GET request with
            // version 13 and answers other versions with 426.
            String key = headers.get("sec-websocket-key");
            if (requestLine == null || key == null || !"websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                byte[] body = "{\"error\":{\"code\":\"websocket_only\"}}".getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 400 Bad Request\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
                return false;
            }
            String accept;
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                accept = Base64.getEncoder().encodeToString(sha1.digest((key + WS_GUID).getBytes(StandardCharsets.ISO_8859_1)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            synchronized (this) {
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            return true;
        }

        String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\n') break;
                if (c != '\r') line.write(c);
            }
            if (c < 0 && line.size() == 0) return null;
            return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        }

        int readByte() throws IOException {
            int b = in.read();
            if (b < 0) throw new EOFException();
            return b;
        }

        void readFully(byte[] buf) throws IOException {
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) throw new EOFException();
                off += n;
            }
        }

        synchronized void sendFrame(int opcode, byte[] payload) {
            if (closed || closeSent) return;
            closeSent = opcode == 0x8;
            try {
                ByteArrayOutputStream f = new ByteArrayOutputStream();
                f.write(0x80 | opcode);
                if (payload.length < 126) {
                    f.write(payload.length);
                } else if (payload.length < 65536) {
                    f.write(126);
                    f.write(payload.length >> 8);
                    f.write(payload.length & 0xFF);
                } else {
                    f.write(127);
                    for (int i = 7; i >= 0; i--) f.write((int) ((long) payload.length >> (8 * i)) & 0xFF);
                }
                f.write(payload);
                out.write(f.toByteArray());
                out.flush();
            } catch (IOException e) {
                // the reader thread sees the closed socket and cleans up
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        void sendText(String text) {
            sendFrame(0x1, text.getBytes(StandardCharsets.UTF_8));
        }

        void close() {
            if (closed) return;
            sendFrame(0x8, new byte[0]);
            closed = true;
            conns.remove(this);
            for (Client c : new ArrayList<>(clients.values())) {
                if (c.conn == this) dropClient(c);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- lifecycle ----

    void start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "faye-timer");
            t.setDaemon(true);
            return t;
        });
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    Conn c = new Conn(s);
                    conns.add(c);
                    Thread t = new Thread(c, "faye-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    break;
                }
            }
        }, "faye-accept");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        reset();
        if (timer != null) timer.shutdownNow();
    }

    /** Drops every client and socket and forgets offered channels. */
    void reset() {
        for (Conn c : new ArrayList<>(conns)) c.close();
        clients.clear();
        offered.clear();
    }

    // ---- Bayeux ----

    void onText(Conn conn, String text) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(text);
        } catch (Exception e) {
            return;
        }
        JsonArray in = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        if (parsed.isJsonObject()) in.add(parsed);
        JsonArray replies = new JsonArray();
        for (JsonElement e : in) {
            if (!e.isJsonObject()) continue;
            JsonObject reply = handle(conn, e.getAsJsonObject());
            if (reply != null) replies.add(reply);
        }
        if (replies.size() > 0) conn.sendText(Http.GSON.toJson(replies));
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject advice(String reconnect) {
        return obj("reconnect", reconnect, "interval", 0, "timeout", 45000);
    }

    /** The account of ext.access_token, or null. */
    static String accountOf(JsonObject msg) {
        JsonObject ext = msg.has("ext") && msg.get("ext").isJsonObject() ? msg.getAsJsonObject("ext") : null;
        String token = ext == null ? null : str(ext, "access_token");
        synchronized (Backend.LOCK) {
            Store.Account a = Backend.store().accountByToken(token);
            return a == null ? null : a.id;
        }
    }

    static String extSpaceId(JsonObject msg) {
        JsonObject ext = msg.has("ext") && msg.get("ext").isJsonObject() ? msg.getAsJsonObject("ext") : null;
        return ext == null ? null : str(ext, "space_id");
    }

    /** Handles one message; returns the reply, or null when it is deferred (connect) or none. */
    JsonObject handle(Conn conn, JsonObject msg) {
        String channel = str(msg, "channel");
        String id = str(msg, "id");
        String clientId = str(msg, "clientId");
        JsonObject reply = obj("channel", channel);
        if (id != null) reply.addProperty("id", id);
        if (channel == null) {
            reply.addProperty("successful", false);
            reply.addProperty("error", "400::channel missing");
            return reply;
        }
        if (channel.equals("/meta/handshake")) {
            String account = accountOf(msg);
            reply.addProperty("version", "1.0");
            if (account == null) {
                reply.addProperty("successful", false);
                reply.addProperty("error", "401::Authentication required");
                reply.add("advice", advice("none"));
                return reply;
            }
            Client c = new Client(Store.randomToken(), conn, account, extSpaceId(msg));
            clients.put(c.id, c);
            reply.addProperty("successful", true);
            reply.addProperty("clientId", c.id);
            reply.add("supportedConnectionTypes", Http.json(java.util.Arrays.asList("websocket")));
            reply.add("advice", advice("retry"));
            return reply;
        }
        Client c = clientId == null ? null : clients.get(clientId);
        if (clientId != null) reply.addProperty("clientId", clientId);
        if (c == null || c.conn != conn) {
            reply.addProperty("successful", false);
            reply.addProperty("error", "401:" + clientId + ":Unknown client");
            reply.add("advice", advice("handshake"));
            return reply;
        }
        switch (channel) {
            case "/meta/connect":
                synchronized (c) {
                    answerPendingConnect(c);
                    c.pendingConnectId = id == null ? "" : id;
                    c.pendingTimer = timer.schedule(() -> {
                        synchronized (c) {
                            answerPendingConnect(c);
                        }
                    }, holdMs, TimeUnit.MILLISECONDS);
                }
                return null;
            case "/meta/subscribe":
            case "/meta/unsubscribe": {
                JsonElement subs = msg.get("subscription");
                List<String> wanted = new ArrayList<>();
                if (subs != null && subs.isJsonArray()) {
                    for (JsonElement s : subs.getAsJsonArray()) wanted.add(s.getAsString());
                } else if (subs != null && !subs.isJsonNull()) {
                    wanted.add(subs.getAsString());
                }
                reply.add("subscription", subs == null ? null : subs);
                if (wanted.isEmpty()) {
                    reply.addProperty("successful", false);
                    reply.addProperty("error", "405::subscription missing");
                    return reply;
                }
                if (channel.equals("/meta/unsubscribe")) {
                    c.subscriptions.removeAll(wanted);
                    reply.addProperty("successful", true);
                    return reply;
                }
                String account = msg.has("ext") ? accountOf(msg) : c.accountId;
                String spaceId = extSpaceId(msg) != null ? extSpaceId(msg) : c.spaceId;
                for (String w : wanted) {
                    boolean own = w.equals(userChannel(spaceId, c.accountId));
                    boolean offer = offered.getOrDefault(c.accountId, new LinkedHashSet<>()).contains(w);
                    if (!c.accountId.equals(account) || !(own || offer)) {
                        reply.addProperty("successful", false);
                        reply.addProperty("error", "403:" + w + ":Forbidden channel");
                        return reply;
                    }
                }
                c.subscriptions.addAll(wanted);
                reply.addProperty("successful", true);
                return reply;
            }
            case "/meta/disconnect":
                reply.addProperty("successful", true);
                conn.sendText(Http.GSON.toJson(java.util.Collections.singletonList(reply)));
                dropClient(c);
                conn.close();
                return null;
            default:
                reply.addProperty("successful", false);
                // A client message on any non-meta channel is refused with 403. A stock Faye
                // server instead accepts such messages as client publishes and fans them out to
                // the subscribers, unless an extension blocks them.
                reply.addProperty("error", channel.startsWith("/meta/") ? "400::Unknown meta channel"
                        : "403:" + channel + ":Publishing is done over HTTP");
                return reply;
        }
    }

    /** Answers the held /meta/connect of a client, if any. Call with the client's monitor held. */
    void answerPendingConnect(Client c) {
        if (c.pendingConnectId == null) return;
        if (c.pendingTimer != null) c.pendingTimer.cancel(false);
        JsonObject reply = obj("channel", "/meta/connect", "clientId", c.id, "successful", true, "advice", advice("retry"));
        if (!c.pendingConnectId.isEmpty()) reply.addProperty("id", c.pendingConnectId);
        c.pendingConnectId = null;
        c.pendingTimer = null;
        JsonArray a = new JsonArray();
        a.add(reply);
        c.conn.sendText(Http.GSON.toJson(a));
    }

    void dropClient(Client c) {
        clients.remove(c.id);
        synchronized (c) {
            if (c.pendingTimer != null) c.pendingTimer.cancel(false);
            c.pendingConnectId = null;
        }
    }

    // ---- server-side publishing ----

    /** Delivers data on a channel to every client subscribed to it; returns how many got it. */
    public int publish(String channel, JsonObject data) {
        int n = 0;
        for (Client c : clients.values()) {
            if (c.subscriptions.contains(channel)) {
                JsonArray a = new JsonArray();
                a.add(obj("channel", channel, "data", data, "id", Store.newId()));
                c.conn.sendText(Http.GSON.toJson(a));
                n++;
            }
        }
        return n;
    }

    /**
     * Lets the user subscribe to an extra channel and tells his clients with a
     * {"type":"subscribe","subscriptions":[channel]} push on their own channel in that space.
     */
    public void offerChannel(String spaceId, String userId, String channel) {
        offered.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(channel);
        publish(userChannel(spaceId, userId), obj("type", "subscribe", "subscriptions", java.util.Arrays.asList(channel)));
    }

    /** The channels each connected client of a user is subscribed to (for tests). */
    public Map<String, Set<String>> subscriptionsOf(String userId) {
        Map<String, Set<String>> m = new LinkedHashMap<>();
        for (Client c : clients.values()) {
            if (c.accountId.equals(userId)) m.put(c.id, new LinkedHashSet<>(c.subscriptions));
        }
        return m;
    }
}
