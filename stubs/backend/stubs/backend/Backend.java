// Stand-in for the app's backend (passport, admin, hub, Faye servers), not the real service: entry point and test API.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.backend.Http.ApiError;
import stubs.backend.Http.Raw;
import stubs.backend.Http.Req;
import stubs.backend.Store.Account;
import stubs.backend.Store.Board;
import stubs.backend.Store.Category;
import stubs.backend.Store.Member;
import stubs.backend.Store.Reply;
import stubs.backend.Store.Space;
import stubs.backend.Store.Topic;

/**
 * The in-memory backend stand-in: one HTTP server on loopback for the passport
 * ({@code /passport/api/v1}), admin ({@code /admin/api/v1/hub/...}) and hub
 * ({@code /hub/api/v1/{identifier}/...}, web pages under {@code /hub}) servers, uploaded images
 * ({@code /uploads/...}), the help page, and, as HTTP proxy requests, the OSS, WeChat and Weibo
 * hosts; with {@code -Dbackend.tlsKeyStore} also the WeChat and Weibo hosts over https on port 443
 * ({@link Outside#startTls}); plus the Faye WebSocket server on its own port. {@link #main} runs it; tests use
 * {@link #start}, {@link #stop}, {@link #reset} and the hooks below. All state sits in one
 * {@link Store}, guarded by {@link #LOCK}.
 */
public final class Backend {
    public static final int DEFAULT_HTTP_PORT = 18080;
    public static final int DEFAULT_FAYE_PORT = 18081;
    /** Guards the store: every request and hook runs holding it. */
    public static final Object LOCK = new Object();

    private static final boolean LOG = Boolean.getBoolean("backend.log");
    private static Store store = new Store();
    private static final Faye FAYE = new Faye();
    private static final Passport PASSPORT = new Passport();
    private static final Admin ADMIN = new Admin();
    private static final Hub HUB = new Hub();
    private static final Outside OUTSIDE = new Outside();
    private static HttpServer http;
    private static HttpServer https;
    private static ExecutorService pool;
    private static int httpPort;
    private static int fayePort;

    private Backend() {
    }

    /** Args: [httpPort] [fayePort] [--demo]; or -Dbackend.httpPort, -Dbackend.fayePort, -Dbackend.demo=true. */
    public static void main(String[] args) throws Exception {
        int hp = Integer.getInteger("backend.httpPort", DEFAULT_HTTP_PORT);
        int fp = Integer.getInteger("backend.fayePort", DEFAULT_FAYE_PORT);
        boolean demo = Boolean.getBoolean("backend.demo");
        int n = 0;
        for (String a : args) {
            if (a.equals("--demo")) demo = true;
            else if (n++ == 0) hp = Integer.parseInt(a);
            else fp = Integer.parseInt(a);
        }
        start(hp, fp);
        Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop));
        if (demo) {
            System.out.println(seedDemo());
        }
        System.out.println("[backend] stand-in listening: http://127.0.0.1:" + hp + " (passport, admin, hub), ws://127.0.0.1:" + fp + "/faye");
        Thread.currentThread().join();
    }

    // ---- lifecycle ----

    /** Starts both servers (a no-op when already running on these ports). */
    public static synchronized void start(int httpPort, int fayePort) throws IOException {
        if (http != null) {
            if (Backend.httpPort == httpPort && Backend.fayePort == fayePort) return;
            stop();
        }
        Backend.httpPort = httpPort;
        Backend.fayePort = fayePort;
        synchronized (LOCK) {
            store.baseUrl = baseUrl();
        }
        FAYE.start(fayePort);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 64);
        } catch (IOException e) {
            FAYE.stop();
            throw e;
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", Backend::handle);
        server.start();
        http = server;
        String tls = System.getProperty("backend.tlsKeyStore");
        if (tls != null) {
            https = Outside.startTls(tls, pool);
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (https != null) {
            https.stop(0);
            https = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
        FAYE.stop();
    }

    /** Clears all state (accounts, tokens, spaces, files, ...) and drops Faye clients. */
    public static void reset() {
        synchronized (LOCK) {
            store = new Store();
            store.baseUrl = baseUrl();
        }
        FAYE.reset();
    }

    public static boolean isRunning() {
        return http != null;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + (httpPort == 0 ? DEFAULT_HTTP_PORT : httpPort);
    }

    /** The state, for tests that inspect it (hold {@link #LOCK} while doing so). */
    public static Store store() {
        return store;
    }

    public static Faye faye() {
        return FAYE;
    }

    // ---- HTTP ----

    static void handle(HttpExchange ex) throws IOException {
        try {
            Req r;
            try {
                r = Http.parse(ex);
            } catch (Exception e) {
                Http.sendJson(ex, 400, Http.errorBody("bad_request", String.valueOf(e.getMessage())));
                return;
            }
            int status = 200;
            Object result;
            try {
                synchronized (LOCK) {
                    result = dispatch(r);
                }
            } catch (ApiError e) {
                status = e.status;
                result = Http.errorBody(e.code, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                result = Http.errorBody("internal_error", String.valueOf(e));
            }
            if (LOG) {
                System.out.println("[backend] " + r.method + " " + r.host + r.uri.getRawPath() + " -> " + status);
            }
            if (result instanceof Raw) {
                Raw raw = (Raw) result;
                Http.send(ex, raw.status, raw.contentType, raw.body, raw.headers);
            } else {
                Http.sendJson(ex, status, result == null ? new JsonObject() : (JsonElement) result);
            }
        } finally {
            ex.close();
        }
    }

    static boolean startsWith(List<String> s, String... prefix) {
        if (s.size() < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (!s.get(i).equals(prefix[i])) return false;
        }
        return true;
    }

    static Object dispatch(Req r) throws Exception {
        if (Outside.isOssHost(r.host)) {
            return Outside.oss(r);
        }
        List<String> s = r.segments;
        if (startsWith(s, "passport", "api", "v1")) {
            return PASSPORT.router.route(r, s.subList(3, s.size()));
        }
        if (startsWith(s, "admin", "api", "v1")) {
            return ADMIN.router.route(r, s.subList(3, s.size()));
        }
        if (startsWith(s, "hub", "api", "v1") && s.size() > 3) {
            r.identifier = s.get(3);
            return HUB.router.route(r, s.subList(4, s.size()));
        }
        if (startsWith(s, "hub")) {
            return HUB.pages.route(r, s.subList(1, s.size()));
        }
        if (s.size() == 2 && s.get(0).equals("uploads") && (r.method.equals("GET") || r.method.equals("HEAD"))) {
            Store.StoredFile f = store.uploads.get(s.get(1));
            if (f == null) throw Http.err(404, "not_found");
            return new Raw(200, f.contentType, f.data);
        }
        if (s.size() == 1 && s.get(0).equals("help")) {
            return Hub.page("Help", "<p>Spaces, boards, topics, replies, private letters and notifications. "
                    + "This help page is served by the backend stand-in.</p>");
        }
        if (startsWith(s, "weibo", "callback")) {
            return Hub.page("Weibo", "<p>Authorised.</p>");
        }
        return OUTSIDE.external.route(r, s);
    }

    // ---- test hooks ----

    /** The last SMS code issued for a phone (any reason), or null. */
    public static String lastSmsCode(String phone) {
        synchronized (LOCK) {
            return store.lastSms.get(phone);
        }
    }

    /** The current code of (phone, reason), or null once used or never issued. */
    public static String smsCode(String phone, String reason) {
        synchronized (LOCK) {
            return store.smsCodes.get(phone + "|" + reason);
        }
    }

    /** Creates an account with a phone login; returns its 32-char user id. */
    public static String createUser(String phone, String password, String username) {
        synchronized (LOCK) {
            if (phone != null && store.accountByPhone(phone) != null) throw new IllegalStateException("phone taken: " + phone);
            Account a = new Account();
            a.id = Store.newUserId();
            a.phone = phone;
            a.password = password;
            a.username = username;
            a.createdUs = Store.nowUs();
            if (phone != null) a.loginMethods.add("mobile");
            store.accounts.put(a.id, a);
            return a.id;
        }
    }

    /** Binds a WeChat unionid or Weibo uid ("wechat" / "weibo") to an account. */
    public static void bindThirdParty(String userId, String provider, String uid) {
        synchronized (LOCK) {
            Account a = store.needAccount(userId);
            if (provider.equals("wechat")) a.wechatUid = uid;
            else a.weiboUid = uid;
            a.loginMethods.add(provider);
        }
    }

    /** Gives the account a LeanCloud push channel id ("" = none), sent as its session's push_id. */
    public static void setPushId(String userId, String pushId) {
        synchronized (LOCK) {
            store.needAccount(userId).pushId = pushId;
        }
    }

    /** A fresh access token for the user (a login without the UI). */
    public static String tokenFor(String userId) {
        synchronized (LOCK) {
            return Passport.newToken(store.needAccount(userId));
        }
    }

    public static String userIdByPhone(String phone) {
        synchronized (LOCK) {
            Account a = store.accountByPhone(phone);
            return a == null ? null : a.id;
        }
    }

    /** Creates a category (colors "#RRGGBB"); returns its id. */
    public static String createCategory(String name, String enName, String beginColor, String endColor) {
        synchronized (LOCK) {
            Category c = new Category();
            c.id = Store.newId();
            c.name = name;
            c.enName = enName;
            c.beginColor = beginColor;
            c.endColor = endColor;
            store.categories.add(c);
            return c.id;
        }
    }

    /**
     * Creates a space with the given identifier (a slug), its webmaster (a member with role
     * "webmaster"; may be null) and category (may be null); returns the space id.
     */
    public static String createSpace(String identifier, String name, String description, String webmasterId, String categoryId) {
        synchronized (LOCK) {
            if (store.spaceByIdentifier(identifier) != null || Admin.RESERVED.contains(identifier)) {
                throw new IllegalStateException("identifier not available: " + identifier);
            }
            Space sp = new Space();
            sp.id = Store.newId();
            sp.identifier = identifier;
            sp.name = name;
            sp.description = description == null ? "" : description;
            sp.createdUs = Store.nowUs();
            sp.webmasterId = webmasterId;
            sp.categoryId = categoryId;
            store.spaces.put(sp.id, sp);
            if (webmasterId != null) {
                addMember(sp, store.needAccount(webmasterId), null).role = "webmaster";
            }
            if (categoryId != null) {
                for (Category c : store.categories) {
                    if (c.id.equals(categoryId)) c.spaceIds.add(sp.id);
                }
            }
            return sp.id;
        }
    }

    private static Member addMember(Space sp, Account a, String username) {
        Member m = sp.members.get(a.id);
        if (m == null) {
            m = new Member();
            m.accountId = a.id;
            m.joinedUs = Store.nowUs();
            m.avatar = a.avatar;
            m.bio = a.bio;
            sp.members.put(a.id, m);
        }
        m.username = username != null ? username : a.username;
        m.left = false;
        a.lastSpaceId = sp.id;
        return m;
    }

    /** Makes the user a member (username null = the account's). */
    public static void joinSpace(String identifier, String userId, String username) {
        synchronized (LOCK) {
            addMember(store.needSpace(identifier), store.needAccount(userId), username);
        }
    }

    /** role: "webmaster", "admin" or "member". */
    public static void setRole(String identifier, String userId, String role) {
        synchronized (LOCK) {
            Space sp = store.needSpace(identifier);
            Member m = sp.members.get(userId);
            if (m == null) throw new IllegalStateException("not a member: " + userId);
            m.role = role;
            if (role.equals("webmaster")) sp.webmasterId = userId;
        }
    }

    /** Bans a member until endEpochSeconds (0 = lift the ban), without a notification. */
    public static void setBan(String identifier, String userId, long endEpochSeconds) {
        synchronized (LOCK) {
            Member m = store.needSpace(identifier).members.get(userId);
            if (m == null) throw new IllegalStateException("not a member: " + userId);
            m.banEnd = endEpochSeconds;
        }
    }

    /** Appends a board; returns its id. */
    public static String createBoard(String identifier, String name, String description) {
        synchronized (LOCK) {
            Space sp = store.needSpace(identifier);
            Board b = new Board();
            b.id = Store.newId();
            b.name = name;
            b.description = description == null ? "" : description;
            b.createdUs = Store.nowUs();
            sp.boards.add(Store.liveBoards(sp).size(), b);
            return b.id;
        }
    }

    public static void addModerator(String identifier, String boardId, String userId) {
        synchronized (LOCK) {
            Store.needBoard(store.needSpace(identifier), boardId).moderators.add(userId);
        }
    }

    /** Creates a topic (HTML body) as the user, without notifications; returns its id. */
    public static String createTopic(String identifier, String boardId, String userId, String title, String body) {
        synchronized (LOCK) {
            Space sp = store.needSpace(identifier);
            Store.needBoard(sp, boardId);
            Topic t = new Topic();
            t.id = Store.newId();
            t.boardId = boardId;
            t.userId = store.needAccount(userId).id;
            t.title = title;
            t.body = body == null ? "" : body;
            t.excerpt = Store.plain(t.body, 100);
            t.createdUs = Store.nowUs();
            t.activityUs = t.createdUs;
            sp.topics.put(t.id, t);
            return t.id;
        }
    }

    /** Creates a reply (parentId null = top level), without notifications; returns its id. */
    public static String createReply(String identifier, String topicId, String userId, String body, String parentId) {
        synchronized (LOCK) {
            Space sp = store.needSpace(identifier);
            Topic t = Store.needTopic(sp, topicId);
            Reply x = new Reply();
            x.id = Store.newId();
            x.topicId = t.id;
            x.userId = store.needAccount(userId).id;
            x.body = body;
            if (parentId != null) {
                Reply p = Store.needReply(sp, parentId);
                x.parentId = p.parentId == null ? p.id : p.parentId;
            } else {
                x.floor = ++t.floors;
            }
            x.createdUs = Store.nowUs();
            t.activityUs = x.createdUs;
            sp.replies.put(x.id, x);
            return x.id;
        }
    }

    /** Stars a topic for the user, without a notification. */
    public static void starTopic(String identifier, String topicId, String userId) {
        synchronized (LOCK) {
            Space sp = store.needSpace(identifier);
            Topic t = Store.needTopic(sp, topicId);
            if (t.favoritedBy.add(store.needAccount(userId).id)) {
                sp.favorites.computeIfAbsent(userId, k -> new java.util.ArrayList<>()).add(t.id);
            }
        }
    }

    /** Flags a topic for the "recommended" list. */
    public static void setRecommended(String identifier, String topicId, boolean recommended) {
        synchronized (LOCK) {
            Store.needTopic(store.needSpace(identifier), topicId).recommended = recommended;
        }
    }

    /** Adds a home banner (newest first in the list); jumpType "Topic", "Board" or "WebPage"; returns its id. */
    public static String createBanner(String identifier, String title, String jumpType, String jumpId, String jumpUrl) {
        synchronized (LOCK) {
            Space sp = store.needSpace(identifier);
            Store.Banner b = new Store.Banner();
            b.id = Store.newId();
            b.title = title;
            b.jumpType = jumpType;
            b.jumpId = jumpId;
            b.jumpUrl = jumpUrl;
            b.createdUs = Store.nowUs();
            b.updatedUs = b.createdUs;
            sp.banners.add(b);
            return b.id;
        }
    }

    public static void setInvitationRequired(String identifier, boolean required) {
        synchronized (LOCK) {
            store.needSpace(identifier).enableInvitation = required;
        }
    }

    /** Creates an unused invitation code owned by the user; returns the code. */
    public static String createInvitationCode(String identifier, String userId) {
        synchronized (LOCK) {
            Space sp = store.needSpace(identifier);
            Hub.invitationFor(sp, store.needAccount(userId).id);
            return sp.invitations.get(sp.invitations.size() - 1).code;
        }
    }

    public static String spaceId(String identifier) {
        synchronized (LOCK) {
            return store.needSpace(identifier).id;
        }
    }

    /** Predefines the WeChat identity an auth code signs in as. */
    public static void registerWechatUser(String code, String unionid, String nickname) {
        synchronized (LOCK) {
            store.wechatByCode.put(code, Outside.newWechatIdentity(code, unionid, nickname));
        }
    }

    /** Predefines the Weibo profile of a uid. */
    public static void registerWeiboUser(String uid, String screenName) {
        synchronized (LOCK) {
            store.weiboByUid.put(uid, Outside.newWeiboIdentity(uid, screenName));
        }
    }

    /** A stored OSS object, or null. */
    public static byte[] ossObject(String bucket, String key) {
        synchronized (LOCK) {
            Store.StoredFile f = store.ossObjects.get(bucket + "/" + key);
            return f == null ? null : f.data;
        }
    }

    /** Stores an OSS object (e.g. media another user sent). */
    public static void putOssObject(String bucket, String key, byte[] data) {
        synchronized (LOCK) {
            store.ossObjects.put(bucket + "/" + key, new Store.StoredFile(Http.guessType(key), data));
        }
    }

    /** Publishes a Faye payload on a channel; returns how many clients got it. */
    public static int publish(String channel, JsonObject data) {
        return FAYE.publish(channel, data);
    }

    /** Drops every Faye connection, as when the clients' network goes down; the state stays. */
    public static void dropFayeConnections() {
        FAYE.reset();
    }

    /** Offers the user an extra Faye channel by a "subscribe" push on his channel in the space. */
    public static void offerChannel(String identifier, String userId, String channel) {
        FAYE.offerChannel(spaceId(identifier), userId, channel);
    }

    /**
     * Seeds a small demo: a user (phone 13800000000, password 123456, "demo"), a category, the
     * space "demo" with two boards and a topic. Returns a one-line summary.
     */
    public static String seedDemo() {
        String uid = createUser("13800000000", "123456", "demo");
        String cat = createCategory("推荐", "Featured", "#FF7E5F", "#FEB47B");
        createSpace("demo", "Demo space", "A space served by the backend stand-in", uid, cat);
        String board = createBoard("demo", "General", "Anything goes");
        createBoard("demo", "Help", "Questions");
        String topic = createTopic("demo", board, uid, "Welcome", "<p>Welcome to the demo space.</p>");
        setRecommended("demo", topic, true);
        return "[backend] demo: user 13800000000/123456 (" + uid + "), space 'demo', board " + board + ", topic " + topic;
    }
}
