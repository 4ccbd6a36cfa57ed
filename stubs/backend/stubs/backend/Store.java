// Stand-in for the app's backend (passport, admin, hub, Faye servers), not the real service: in-memory state.
package stubs.backend;

import static stubs.backend.Http.err;
import static stubs.backend.Http.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state of the stand-in (accounts, tokens, SMS codes, categories, spaces and everything in
 * them, uploads, OSS objects, STS credentials) and the JSON views of API.md §2.1. Callers hold the
 * store's monitor while they read or change it.
 */
public final class Store {

    public static final String[] REACTIONS = {"thumbsup", "joy", "scream", "thumbsdown", "thinking_face"};
    /** A permanent ban ends here (2100-01-01). */
    public static final long FOREVER = 4102444800L;
    static final String PNG_1x1 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    static final Pattern MENTION = Pattern.compile("@\\[([A-Za-z0-9]{32}):");

    public static final class Account {
        public String id, countryCode = "86", phone, password, username, avatar, bio = "";
        public String wechatUid, weiboUid, lastSpaceId;
        /** LeanCloud push channel of the account; "" = none (the client then unregisters push). */
        public String pushId = "";
        public final Set<String> loginMethods = new LinkedHashSet<>();
        public long createdUs;
    }

    public static final class Category {
        public String id, name, enName, beginColor, endColor;
        public final List<String> spaceIds = new ArrayList<>();
    }

    public static final class Member {
        public String accountId, username, avatar, bio = "", role = "member";
        public boolean left;
        /** Epoch seconds; 0 = not banned. */
        public long banEnd;
        public long joinedUs;
    }

    public static final class Board {
        public String id, name, description = "", image;
        public boolean deleted;
        public final Set<String> moderators = new LinkedHashSet<>();
        public long createdUs;
    }

    public static final class Topic {
        public String id, boardId, userId, title, body, excerpt, attachmentUrl = "", attachmentType = "", kind = "normal";
        public long createdUs, activityUs;
        public int views, floors;
        public boolean closed, deleted, recommended;
        public final Map<String, Set<String>> reactions = new LinkedHashMap<>();
        public final Set<String> favoritedBy = new LinkedHashSet<>();
    }

    public static final class Reply {
        public String id, topicId, parentId, userId, body;
        public JsonObject attachment;
        public int floor;
        public long createdUs;
        public boolean deleted;
    }

    public static final class Notification {
        public String id, recipientId, notifierId, kind;
        public String topicId, replyId, parentReplyId, childReplyId, boardId, reaction;
        public long endTs, createdUs;
    }

    public static final class Message {
        public String id, senderId, recipientId, text, mediaType, uniqueId;
        public JsonObject attachment;
        public long createdUs;
    }

    public static final class Invitation {
        public String id, ownerId, code, inviteeId;
        public long createdUs, usedUs;
    }

    public static final class Banner {
        public String id, title = "", subtitle = "", image, bannerType = "home";
        public String jumpType = "WebPage", jumpUrl, jumpId;
        public boolean ad;
        /** Epoch seconds, 0 = open. */
        public long startS, endS;
        public long createdUs, updatedUs;
    }

    public static final class Report {
        public String reportableType, reportableId, reason, textReason, reporterId;
        public long createdUs;
    }

    public static final class Space {
        public String id, identifier, name, description = "", icon, webmasterId, categoryId, myappUrl;
        public boolean enableInvitation;
        public long createdUs;
        public final Map<String, Member> members = new LinkedHashMap<>();
        public final List<Board> boards = new ArrayList<>();
        public final Map<String, Topic> topics = new LinkedHashMap<>();
        public final Map<String, Reply> replies = new LinkedHashMap<>();
        public final List<Banner> banners = new ArrayList<>();
        public final List<Notification> notifications = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();
        /** "viewer|partner" -> read up to (µs). */
        public final Map<String, Long> readUs = new HashMap<>();
        public final List<Invitation> invitations = new ArrayList<>();
        public final List<Report> reports = new ArrayList<>();
        /** user -> favorited topic ids, oldest first. */
        public final Map<String, List<String>> favorites = new HashMap<>();
    }

    public static final class StoredFile {
        public String contentType;
        public byte[] data;

        public StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    public static final class Sts {
        public String accessKeyId, accessKeySecret, securityToken, bucket, area, dir, accountId, reason;
        public long expiresS;
    }

    // ---- state ----
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();
    /** "phone|reason" -> code. */
    public final Map<String, String> smsCodes = new HashMap<>();
    public final Map<String, String> lastSms = new HashMap<>();
    /** "phone|reason" that passed verification and not yet used. */
    public final Set<String> verified = new LinkedHashSet<>();
    public final List<Category> categories = new ArrayList<>();
    public final Map<String, Space> spaces = new LinkedHashMap<>();
    public final Map<String, StoredFile> uploads = new LinkedHashMap<>();
    /** "bucket/key" -> object. */
    public final Map<String, StoredFile> ossObjects = new LinkedHashMap<>();
    public final List<Sts> stsIssued = new ArrayList<>();
    /** WeChat / Weibo stand-in identities (API.md §2.2.4): auth code / access token / uid -> user info. */
    public final Map<String, JsonObject> wechatByCode = new HashMap<>();
    public final Map<String, JsonObject> wechatByToken = new HashMap<>();
    public final Map<String, JsonObject> weiboByUid = new HashMap<>();

    /** Base of this server's own URLs, e.g. "http://127.0.0.1:18080". */
    public String baseUrl = "http://127.0.0.1:18080";

    private static final AtomicLong SEQ = new AtomicLong(1000);
    private static long lastUs;

    Store() {
        byte[] png = Base64.getDecoder().decode(PNG_1x1);
        for (String n : new String[]{"default-avatar.png", "default-icon.png", "default-board.png", "default-banner.png"}) {
            uploads.put(n, new StoredFile("image/png", png));
        }
    }

    // ---- ids and time ----

    /** A fresh id (never reused in this JVM, also across resets). */
    public static String newId() {
        return String.valueOf(SEQ.incrementAndGet());
    }

    /** A user id: 32 ASCII alphanumerics. */
    public static String newUserId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    /** Strictly increasing microseconds since the epoch. */
    public static synchronized long nowUs() {
        long us = System.currentTimeMillis() * 1000L;
        lastUs = Math.max(us, lastUs + 1);
        return lastUs;
    }

    public static long nowS() {
        return System.currentTimeMillis() / 1000L;
    }

    /** µs as the client's ts string: "1500000000.123456". */
    public static String ts(long us) {
        return String.format(Locale.ROOT, "%d.%06d", us / 1000000L, us % 1000000L);
    }

    /** A client ts string back to µs (rounded). */
    public static long parseTs(String s) {
        try {
            return Math.round(Double.parseDouble(s.trim()) * 1e6);
        } catch (Exception e) {
            throw err(422, "param_invalid", "bad timestamp " + s);
        }
    }

    // ---- lookups ----

    public Account accountByToken(String token) {
        if (token == null) return null;
        String id = tokens.get(token);
        return id == null ? null : accounts.get(id);
    }

    public Account accountByPhone(String phone) {
        for (Account a : accounts.values()) {
            if (phone != null && phone.equals(a.phone)) return a;
        }
        return null;
    }

    public Space spaceByIdentifier(String identifier) {
        for (Space s : spaces.values()) {
            if (s.identifier.equals(identifier)) return s;
        }
        return null;
    }

    public Space needSpace(String identifier) {
        Space s = spaceByIdentifier(identifier);
        if (s == null) s = spaces.get(identifier);
        if (s == null) throw err(404, "space_not_found");
        return s;
    }

    public Account needAccount(String id) {
        Account a = id == null ? null : accounts.get(id);
        if (a == null) throw err(404, "user_not_found");
        return a;
    }

    /** A current member (joined and not left), or null. */
    public static Member member(Space sp, String uid) {
        Member m = uid == null ? null : sp.members.get(uid);
        return m == null || m.left ? null : m;
    }

    public static Board board(Space sp, String id) {
        for (Board b : sp.boards) {
            if (b.id.equals(id) && !b.deleted) return b;
        }
        return null;
    }

    public static Board needBoard(Space sp, String id) {
        Board b = board(sp, id);
        if (b == null) throw err(404, "board_not_found");
        return b;
    }

    public static Board anyBoard(Space sp, String id) {
        for (Board b : sp.boards) {
            if (b.id.equals(id)) return b;
        }
        return null;
    }

    public static List<Board> liveBoards(Space sp) {
        List<Board> l = new ArrayList<>();
        for (Board b : sp.boards) {
            if (!b.deleted) l.add(b);
        }
        return l;
    }

    /** A topic that exists, is not deleted and sits on a live board; else 404. */
    public static Topic needTopic(Space sp, String id) {
        Topic t = id == null ? null : sp.topics.get(id);
        if (t == null || t.deleted || board(sp, t.boardId) == null) throw err(404, "not_found");
        return t;
    }

    public static Reply needReply(Space sp, String id) {
        Reply r = id == null ? null : sp.replies.get(id);
        if (r == null) throw err(404, "not_found");
        return r;
    }

    public static boolean visible(Space sp, Topic t) {
        return !t.deleted && board(sp, t.boardId) != null;
    }

    public static boolean banned(Member m) {
        return m != null && m.banEnd > nowS();
    }

    public static List<Reply> children(Space sp, Reply parent) {
        List<Reply> l = new ArrayList<>();
        for (Reply r : sp.replies.values()) {
            if (parent.id.equals(r.parentId)) l.add(r);
        }
        return l;
    }

    public static int replyCount(Space sp, Topic t) {
        int n = 0;
        for (Reply r : sp.replies.values()) {
            if (r.topicId.equals(t.id) && !r.deleted) n++;
        }
        return n;
    }

    /** The user ids mentioned as " @[id:name]" in a body. */
    public static Set<String> mentions(String body) {
        Set<String> ids = new LinkedHashSet<>();
        if (body == null) return ids;
        Matcher m = MENTION.matcher(body);
        while (m.find()) ids.add(m.group(1));
        return ids;
    }

    /** Plain text of an HTML body, at most max chars. */
    public static String plain(String html, int max) {
        if (html == null) return "";
        String s = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
                .replaceAll("\\s+", " ").trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Stores image bytes as an upload and returns its absolute URL. */
    public String storeUpload(Http.Part p, String fallbackExt) {
        String ext = fallbackExt;
        if (p.filename != null && p.filename.lastIndexOf('.') > 0) {
            ext = p.filename.substring(p.filename.lastIndexOf('.'));
        }
        String name = newUserId() + ext;
        String type = p.contentType != null && !p.contentType.startsWith("image/*") ? p.contentType : Http.guessType(name);
        uploads.put(name, new StoredFile(type, p.data));
        return baseUrl + "/uploads/" + name;
    }

    String defaultImage(String kind) {
        return baseUrl + "/uploads/default-" + kind + ".png";
    }

    // ---- JSON views (API.md §2.1) ----

    public JsonObject avatar(String url, String kind) {
        return obj("url", url == null || url.isEmpty() ? defaultImage(kind) : url);
    }

    /** A User as seen in a space: the member's name, avatar and bio when a member, else the account's. */
    public JsonObject user(Space sp, String uid) {
        Account a = accounts.get(uid);
        Member m = sp == null || uid == null ? null : sp.members.get(uid);
        String username = m != null ? m.username : a != null ? a.username : "";
        String av = m != null && m.avatar != null ? m.avatar : a != null ? a.avatar : null;
        String bio = m != null ? m.bio : a != null ? a.bio : "";
        return obj("id", uid, "username", username, "bio", bio == null ? "" : bio, "avatar", avatar(av, "avatar"));
    }

    public int topicsCount(Space sp, String uid) {
        int n = 0;
        for (Topic t : sp.topics.values()) {
            if (t.userId.equals(uid) && visible(sp, t)) n++;
        }
        return n;
    }

    public int repliesCount(Space sp, String uid) {
        int n = 0;
        for (Reply r : sp.replies.values()) {
            if (r.userId.equals(uid) && !r.deleted) n++;
        }
        return n;
    }

    /** The space the account was last in, if it is still a member there. */
    public Space lastSpace(Account a) {
        Space s = a.lastSpaceId == null ? null : spaces.get(a.lastSpaceId);
        return s != null && member(s, a.id) != null ? s : null;
    }

    /**
     * A Session: in a space (sp != null) the member profile with counts, level and ban; otherwise
     * the account. token != null adds access_token (only for the account itself); last_space is
     * added for the account itself (self == true).
     */
    public JsonObject session(Account a, Space sp, String token, boolean self) {
        JsonObject u = user(sp, a.id);
        JsonObject o = obj("id", a.id, "username", u.get("username"), "avatar", u.get("avatar"), "bio", u.get("bio"));
        if (self) {
            o.addProperty("country_code", a.countryCode);
            o.addProperty("phone_number", a.phone == null ? "" : a.phone);
            o.add("login_methods", Http.json(new ArrayList<>(a.loginMethods)));
            o.addProperty("push_id", a.pushId);
            if (token != null) o.add("access_token", obj("token", token));
            Space last = lastSpace(a);
            o.add("last_space", last == null ? null : space(last));
        }
        int topics = 0, replies = 0;
        long banEnd = 0;
        if (sp != null) {
            topics = topicsCount(sp, a.id);
            replies = repliesCount(sp, a.id);
            Member m = sp.members.get(a.id);
            if (m != null && m.banEnd > nowS()) banEnd = m.banEnd;
        }
        int level = 1 + (topics * 2 + replies) / 10;
        o.addProperty("topics_count", topics);
        o.addProperty("replies_count", replies);
        o.addProperty("level", level);
        o.addProperty("level_string", "Lv" + level);
        o.addProperty("ban_end_ts", banEnd);
        return o;
    }

    public JsonObject space(Space s) {
        return obj("id", s.id, "identifier", s.identifier, "name", s.name, "description", s.description,
                "created_ts", ts(s.createdUs), "webmaster", s.webmasterId == null ? null : user(s, s.webmasterId),
                "icon", avatar(s.icon, "icon"));
    }

    public JsonObject category(Category c, int spacesSize) {
        JsonArray arr = new JsonArray();
        for (String sid : c.spaceIds) {
            Space s = spaces.get(sid);
            if (s != null && arr.size() < spacesSize) arr.add(space(s));
        }
        return obj("id", c.id, "name", c.name, "en_name", c.enName, "spaces", arr,
                "begin_color", c.beginColor, "end_color", c.endColor);
    }

    public JsonObject board(Space sp, Board b) {
        int topics = 0, today = 0;
        long dayStartUs = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000000L;
        for (Topic t : sp.topics.values()) {
            if (t.boardId.equals(b.id) && !t.deleted) {
                topics++;
                if (t.createdUs >= dayStartUs) today++;
            }
        }
        int pos = liveBoards(sp).indexOf(b) + 1;
        return obj("id", b.id, "name", b.name, "description", b.description, "topics_count", topics,
                "position", String.valueOf(pos), "today_topics_count", today, "image", avatar(b.image, "board"));
    }

    public JsonObject topic(Space sp, Topic t) {
        Board b = anyBoard(sp, t.boardId);
        return obj("id", t.id, "kind", t.kind, "title", t.title, "user", user(sp, t.userId), "excerpt", t.excerpt,
                "attachment_url", t.attachmentUrl == null ? "" : t.attachmentUrl,
                "attachment_type", t.attachmentType == null ? "" : t.attachmentType,
                "ts", ts(t.createdUs), "board", board(sp, b), "board_id", t.boardId,
                "replies_count", String.valueOf(replyCount(sp, t)), "views_count", String.valueOf(t.views),
                "deleted", t.deleted);
    }

    public JsonObject reactionsCount(Map<String, Set<String>> reactions) {
        JsonObject o = new JsonObject();
        for (String r : REACTIONS) {
            Set<String> s = reactions.get(r);
            o.addProperty(r, s == null ? 0 : s.size());
        }
        return o;
    }

    public List<String> myReactions(Map<String, Set<String>> reactions, String viewer) {
        List<String> l = new ArrayList<>();
        for (String r : REACTIONS) {
            Set<String> s = reactions.get(r);
            if (viewer != null && s != null && s.contains(viewer)) l.add(r);
        }
        return l;
    }

    public JsonObject topicDetail(Space sp, Topic t, String viewer) {
        return obj("id", t.id, "title", t.title, "body", t.body, "excerpt", t.excerpt,
                "attachment_type", t.attachmentType == null ? "" : t.attachmentType,
                "attachment_url", t.attachmentUrl == null ? "" : t.attachmentUrl,
                "replies_count", replyCount(sp, t), "views_count", t.views, "ts", ts(t.createdUs),
                "favorited", viewer != null && t.favoritedBy.contains(viewer), "closed", t.closed,
                "reactions_count", reactionsCount(t.reactions), "my_reactions", myReactions(t.reactions, viewer),
                "user", user(sp, t.userId), "board", board(sp, anyBoard(sp, t.boardId)));
    }

    /** A Reply with up to childSize children embedded; withTopic adds its topic (with board_id). */
    public JsonObject reply(Space sp, Reply r, int childSize, boolean withTopic) {
        List<Reply> kids = r.parentId == null ? children(sp, r) : new ArrayList<>();
        JsonArray embedded = new JsonArray();
        for (int i = 0; i < Math.min(childSize, kids.size()); i++) {
            embedded.add(reply(sp, kids.get(i), 0, false));
        }
        Reply parent = r.parentId == null ? null : sp.replies.get(r.parentId);
        int floor = parent != null ? parent.floor : r.floor;
        Topic t = sp.topics.get(r.topicId);
        return obj("id", r.id, "body", r.body, "parent_id", r.parentId, "user", user(sp, r.userId),
                "ts", ts(r.createdUs), "floor_no", String.valueOf(floor), "replies_count", kids.size(),
                "deleted", r.deleted, "reactions_count", reactionsCount(new HashMap<>()),
                "my_reaction", new ArrayList<String>(), "replies", embedded,
                "topic", withTopic && t != null ? topic(sp, t) : null,
                "attachment", r.attachment == null ? null : r.attachment.deepCopy());
    }

    public JsonObject notification(Space sp, Notification n) {
        JsonObject c = new JsonObject();
        if (n.reaction != null) c.addProperty("reaction", n.reaction);
        Topic t = n.topicId == null ? null : sp.topics.get(n.topicId);
        if (t != null) c.add("topic", topic(sp, t));
        if (n.replyId != null && sp.replies.containsKey(n.replyId)) c.add("reply", notiReply(sp, sp.replies.get(n.replyId)));
        if (n.childReplyId != null && sp.replies.containsKey(n.childReplyId)) c.add("child_reply", notiReply(sp, sp.replies.get(n.childReplyId)));
        if (n.parentReplyId != null && sp.replies.containsKey(n.parentReplyId)) c.add("parent_reply", notiReply(sp, sp.replies.get(n.parentReplyId)));
        if (n.boardId != null) {
            Board b = anyBoard(sp, n.boardId);
            if (b != null) c.add("board", obj("id", b.id, "name", b.name, "deleted", b.deleted));
        }
        Account notifier = accounts.get(n.notifierId);
        c.addProperty("username", notifier == null ? "" : user(sp, n.notifierId).get("username").getAsString());
        if (n.endTs != 0) c.addProperty("end_ts", n.endTs);
        return obj("id", n.id, "ts", ts(n.createdUs), "kind", n.kind, "notifier", user(sp, n.notifierId), "content", c);
    }

    JsonObject notiReply(Space sp, Reply r) {
        JsonObject o = reply(sp, r, 0, false);
        o.addProperty("username", user(sp, r.userId).get("username").getAsString());
        return o;
    }

    /** A Message as the viewer sees it: channel "D" + the other party. */
    public JsonObject message(Space sp, Message m, String viewer) {
        String partner = m.senderId.equals(viewer) ? m.recipientId : m.senderId;
        return obj("id", m.id, "channel", "D" + partner, "sender", user(sp, m.senderId), "unique_id", m.uniqueId,
                "text", m.text, "attachment", m.attachment == null ? null : m.attachment.deepCopy(),
                "ts", ts(m.createdUs), "media_type", m.mediaType);
    }

    public static boolean between(Message m, String a, String b) {
        return (m.senderId.equals(a) && m.recipientId.equals(b)) || (m.senderId.equals(b) && m.recipientId.equals(a));
    }

    public JsonObject conversation(Space sp, String viewer, String partner) {
        Message top = null;
        long read = sp.readUs.getOrDefault(viewer + "|" + partner, 0L);
        int unread = 0;
        for (Message m : sp.messages) {
            if (!between(m, viewer, partner)) continue;
            if (top == null || m.createdUs > top.createdUs) top = m;
            if (m.senderId.equals(partner) && m.createdUs > read) unread++;
        }
        return obj("channel", "D" + partner, "partner", user(sp, partner), "unread_count", unread,
                "read_ts", ts(read), "top_message", top == null ? null : message(sp, top, viewer));
    }

    public JsonObject banner(Banner b) {
        return obj("id", b.id, "title", b.title, "subtitle", b.subtitle, "image", avatar(b.image, "banner"),
                "start_ts", b.startS == 0 ? null : String.valueOf(b.startS), "end_ts", b.endS == 0 ? null : String.valueOf(b.endS),
                "created_ts", ts(b.createdUs), "updated_ts", ts(b.updatedUs),
                "jumpable", obj("id", b.jumpId, "type", b.jumpType == null ? "WebPage" : b.jumpType, "url", b.jumpUrl),
                "banner_type", b.bannerType, "ad", b.ad);
    }

    public JsonObject invitation(Space sp, Invitation i) {
        return obj("id", i.id, "invitee", i.inviteeId == null ? null : user(sp, i.inviteeId), "code", i.code,
                "created_ts", ts(i.createdUs), "used_ts", i.usedUs == 0 ? null : ts(i.usedUs));
    }

    static String highlight(String text, String kw) {
        if (text == null || kw == null || kw.isEmpty()) return text;
        return Pattern.compile(Pattern.quote(kw), Pattern.CASE_INSENSITIVE).matcher(text).replaceAll("<em>$0</em>");
    }

    public JsonObject searchTopic(Space sp, Topic t, String kw) {
        return obj("id", t.id, "ts", ts(t.createdUs), "title", highlight(t.title, kw),
                "body", highlight(plain(t.body, 200), kw), "replies_count", String.valueOf(replyCount(sp, t)),
                "board", board(sp, anyBoard(sp, t.boardId)), "space", space(sp));
    }

    /** The permissions of §5.2 for a viewer (null = anonymous). */
    public JsonObject roles(Space sp, String uid) {
        List<String> all = new ArrayList<>();
        for (Board b : liveBoards(sp)) all.add(b.id);
        Map<String, List<String>> r = new LinkedHashMap<>();
        for (String k : new String[]{"read_topic", "move_topic", "create_topic", "update_topic", "destroy_topic",
                "read_reply", "create_reply", "update_reply", "destroy_reply", "update_own_topic", "destroy_own_topic",
                "update_own_reply", "destroy_own_reply", "close_topic", "open_topic"}) {
            r.put(k, new ArrayList<>());
        }
        r.get("read_topic").addAll(all);
        r.get("read_reply").addAll(all);
        boolean admin = false, ban = false;
        Member m = member(sp, uid);
        if (m != null) {
            admin = isAdmin(sp, uid);
            for (String k : new String[]{"update_own_topic", "destroy_own_topic", "update_own_reply", "destroy_own_reply"}) {
                r.get(k).addAll(all);
            }
            if (!banned(m)) {
                r.get("create_topic").addAll(all);
                r.get("create_reply").addAll(all);
            }
            String[] modKeys = {"update_topic", "destroy_topic", "move_topic", "close_topic", "open_topic", "update_reply", "destroy_reply"};
            for (Board b : liveBoards(sp)) {
                if (admin || b.moderators.contains(uid)) {
                    ban = true;
                    for (String k : modKeys) r.get(k).add(b.id);
                }
            }
            if (admin) {
                for (List<String> l : r.values()) {
                    l.clear();
                    l.addAll(all);
                }
                if (banned(m)) {
                    r.get("create_topic").clear();
                    r.get("create_reply").clear();
                }
            }
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, List<String>> e : r.entrySet()) o.add(e.getKey(), Http.json(e.getValue()));
        o.addProperty("access_admin", admin);
        o.addProperty("ban_user", admin || ban);
        return o;
    }

    public static boolean isAdmin(Space sp, String uid) {
        Member m = member(sp, uid);
        return m != null && ("webmaster".equals(m.role) || "admin".equals(m.role));
    }

    /** Moderator of the board, or webmaster/admin. */
    public static boolean canModerate(Space sp, String uid, String boardId) {
        if (isAdmin(sp, uid)) return true;
        Board b = anyBoard(sp, boardId);
        return member(sp, uid) != null && b != null && b.moderators.contains(uid);
    }

    public static boolean canModerateAny(Space sp, String uid) {
        if (isAdmin(sp, uid)) return true;
        if (member(sp, uid) == null) return false;
        for (Board b : liveBoards(sp)) {
            if (b.moderators.contains(uid)) return true;
        }
        return false;
    }

    // ---- notifications ----

    /** Adds a notification unless recipient is the notifier (or unknown). */
    public Notification notify(Space sp, String recipient, String notifier, String kind) {
        if (recipient == null || recipient.equals(notifier) || !accounts.containsKey(recipient)) return null;
        Notification n = new Notification();
        n.id = newId();
        n.recipientId = recipient;
        n.notifierId = notifier;
        n.kind = kind;
        n.createdUs = nowUs();
        sp.notifications.add(n);
        return n;
    }
}
