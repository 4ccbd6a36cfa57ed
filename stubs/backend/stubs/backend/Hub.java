// Stand-in for the app's backend (passport, admin, hub, Faye servers), not the real service: hub server.
package stubs.backend;

import static stubs.backend.Http.err;
import static stubs.backend.Http.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import stubs.backend.Http.Req;
import stubs.backend.Store.Account;
import stubs.backend.Store.Banner;
import stubs.backend.Store.Board;
import stubs.backend.Store.Invitation;
import stubs.backend.Store.Member;
import stubs.backend.Store.Message;
import stubs.backend.Store.Notification;
import stubs.backend.Store.Reply;
import stubs.backend.Store.Report;
import stubs.backend.Store.Space;
import stubs.backend.Store.Sts;
import stubs.backend.Store.Topic;

/**
 * H = {hub_server_url}/api/v1/{identifier} (API.md §2.2.3): membership, boards, topics, replies,
 * reactions, stars, reports, search, banners, the member profile and permissions, bans, STS
 * credentials, settings and invitations, account bindings, space administration, notifications
 * and private letters, plus the legacy auth routes. Also the hub's web pages under /hub.
 */
public final class Hub {
    static final int MAX_UNUSED_INVITATIONS = 10;

    final Http.Router router = new Http.Router()
            // legacy auth routes (MainApplication.enabled == false)
            .on("POST", "login", r -> Passport.login(r, null))
            .on("POST", "login/wechat", r -> Passport.login(r, "wechat"))
            .on("POST", "login/weibo", r -> Passport.login(r, "weibo"))
            .on("POST", "register", r -> Passport.register(r, null))
            .on("POST", "register/wechat", r -> Passport.register(r, "wechat"))
            .on("POST", "register/weibo", r -> Passport.register(r, "weibo"))
            .on("POST", "verification_codes", Passport::sendCode)
            .on("POST", "verification_codes/verify", Passport::verifyCode)
            .on("POST", "validates/username", Hub::validateUsername)
            .on("PATCH", "user/reset_password", Passport::resetPassword)
            // membership
            .on("POST", "space/join", Hub::join)
            .on("GET", "space/joined", Hub::joined)
            .on("GET", "space/webmaster", Hub::webmaster)
            .on("DELETE", "space/leave", Hub::leave)
            // boards and topics
            .on("GET", "boards", Hub::boards)
            .on("GET", "boards/topics", Hub::boardsTopics)
            .on("GET", "boards/{id}/topics", Hub::boardTopics)
            .on("POST", "boards/{id}/topics", Hub::publishTopic)
            .on("GET", "topics", Hub::topics)
            .on("GET", "topics/{id}", Hub::topicDetail)
            .on("PATCH", "topics/{id}", Hub::updateTopic)
            .on("DELETE", "topics/{id}", Hub::deleteTopic)
            .on("POST", "move_topics", Hub::moveTopic)
            .on("POST", "closed_topics", r -> closeTopic(r, true))
            .on("DELETE", "closed_topics", r -> closeTopic(r, false))
            .on("GET", "user/favorited_topics", Hub::favorites)
            .on("POST", "user/favorited_topics", r -> favorite(r, true))
            .on("DELETE", "user/favorited_topics", r -> favorite(r, false))
            .on("POST", "topics/{id}/reactions", r -> react(r, r.str("reaction"), true))
            .on("DELETE", "topics/{id}/reactions/{reaction}", r -> react(r, r.var("reaction"), false))
            .on("GET", "topics/{id}/replies", Hub::replies)
            .on("POST", "topics/{id}/replies", Hub::publishReply)
            .on("GET", "topics/{id}/repliers", Hub::repliers)
            .on("GET", "replies/{id}", Hub::reply)
            .on("GET", "replies/{id}/child_replies", Hub::childReplies)
            .on("GET", "replies/{id}/near", Hub::nearReplies)
            .on("DELETE", "replies/{id}", Hub::deleteReply)
            .on("GET", "search/topics", Hub::searchTopics)
            .on("GET", "search/users/typeahead", Hub::typeahead)
            .on("GET", "search/users", Hub::searchUsers)
            .on("GET", "banners/home", Hub::homeBanners)
            .on("POST", "reports", Hub::report)
            // current user / other users
            .on("GET", "user", r -> st().session(Passport.auth(r), space(r), r.token(), true))
            .on("PATCH", "user", Hub::updateUser)
            .on("PATCH", "user/set_avatar", Hub::setAvatar)
            .on("GET", "user/permissions", r -> {
                Account a = Passport.optional(r);
                return st().roles(space(r), a == null ? null : a.id);
            })
            .on("GET", "users/{id}", r -> st().session(st().needAccount(r.var("id")), space(r), null, false))
            .on("GET", "users/{id}/topics", Hub::userTopics)
            .on("GET", "users/{id}/replies", Hub::userReplies)
            .on("POST", "banned_users", r -> ban(r, true))
            .on("DELETE", "banned_users", r -> ban(r, false))
            .on("POST", "user/aliyun_sts_token", Hub::sts)
            .on("GET", "settings", Hub::settings)
            .on("POST", "check_invitation_codes", Hub::checkInvitation)
            .on("GET", "user/invitation_codes", Hub::invitations)
            .on("POST", "user/invitation_codes", Hub::createInvitation)
            .on("POST", "user/bind_mobile", Hub::bindMobile)
            .on("PATCH", "user/change_phone_number", Hub::changePhone)
            .on("POST", "user/bind_wechat", r -> bindThirdParty(r, "wechat"))
            .on("POST", "user/bind_weibo", r -> bindThirdParty(r, "weibo"))
            .on("DELETE", "user/unbind_wechat", r -> unbind(r, "wechat"))
            .on("DELETE", "user/unbind_weibo", r -> unbind(r, "weibo"))
            .on("DELETE", "user/unbind_mobile", r -> unbind(r, "mobile"))
            .on("DELETE", "logout", Passport::logout)
            // space administration
            .on("POST", "admin/boards", r -> saveBoard(r, null))
            .on("PATCH", "admin/boards/{id}", r -> saveBoard(r, r.var("id")))
            .on("DELETE", "admin/boards/{id}", Hub::deleteBoard)
            .on("GET", "admin/boards/{id}/moderators", Hub::moderators)
            .on("POST", "admin/boards/{id}/moderators", r -> moderator(r, r.var("id"), r.str("user_id"), true))
            .on("DELETE", "admin/boards/{id}/moderators/{user}", r -> moderator(r, r.var("id"), r.var("user"), false))
            .on("GET", "admin/banners", Hub::adminBanners)
            .on("POST", "admin/banners", r -> saveBanner(r, null))
            .on("PATCH", "admin/banners/{id}", r -> saveBanner(r, r.var("id")))
            .on("DELETE", "admin/banners/{id}", Hub::deleteBanner)
            // notifications
            .on("GET", "notifications", Hub::notifications)
            .on("DELETE", "notifications/{id}", Hub::deleteNotification)
            // private letters
            .on("GET", "subscriptions", r -> obj("subscriptions",
                    Arrays.asList(Faye.userChannel(space(r).id, Passport.auth(r).id))))
            .on("GET", "conversations", Hub::conversations)
            .on("GET", "conversations/{channel}/messages", Hub::history)
            .on("POST", "conversations/{channel}/messages", Hub::send)
            .on("POST", "conversations/{channel}/message_reads", Hub::markRead)
            .on("GET", "messages", Hub::offline);

    /** Web pages under {hub_server_url}: share, privacy and invitation pages. */
    final Http.Router pages = new Http.Router()
            .on("GET", "privacy", r -> page("Privacy", "<p>This stand-in stores everything in memory and sends nothing anywhere.</p>"))
            .on("GET", "spaces/{id}/privacy", r -> {
                Space sp = st().needSpace(r.var("id"));
                return page(sp.name + " - Privacy", "<p>Privacy policy of " + esc(sp.name) + ".</p>");
            })
            .on("GET", "spaces/{id}", r -> {
                Space sp = st().needSpace(r.var("id"));
                return page(sp.name, "<p>" + esc(sp.description) + "</p>");
            })
            .on("GET", "spaces/{id}/post/{topic}", r -> {
                Space sp = st().needSpace(r.var("id"));
                Topic t = Store.needTopic(sp, r.var("topic"));
                return page(t.title, "<p>" + esc(sp.name) + "</p>" + t.body);
            })
            .on("GET", "spaces/{id}/active", r -> {
                Space sp = st().needSpace(r.var("id"));
                String code = r.str("invitation");
                Invitation inv = code == null ? null : findCode(sp, code);
                String state = inv == null ? "unknown" : inv.inviteeId == null ? "available" : "used";
                return page("Join " + sp.name, "<p>Invitation code <b>" + esc(code) + "</b> (" + state + ") for "
                        + esc(sp.name) + ".</p>");
            });

    static Store st() {
        return Backend.store();
    }

    // ---- helpers ----

    static Space space(Req r) {
        return st().needSpace(r.identifier);
    }

    /** The caller as a current, not banned member of the space (for creating content). */
    static Member poster(Space sp, Account a) {
        Member m = Store.member(sp, a.id);
        if (m == null) throw err(403, "not_member", "join the space first");
        if (Store.banned(m)) throw err(403, "user_banned", "banned until " + m.banEnd);
        return m;
    }

    static Http.Raw page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new Http.Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static JsonObject listOf(String key, JsonArray items, JsonObject meta) {
        return obj(key, items, "meta", meta);
    }

    static List<Topic> visibleTopics(Space sp) {
        List<Topic> l = new ArrayList<>();
        for (Topic t : sp.topics.values()) {
            if (Store.visible(sp, t)) l.add(t);
        }
        return l;
    }

    /** Sorts topics for a list type (API.md §5.2). */
    static List<Topic> sorted(Space sp, List<Topic> l, String type) {
        Comparator<Topic> latest = Comparator.comparingLong((Topic t) -> t.createdUs).reversed();
        if ("latest_replied".equals(type)) {
            l.sort(Comparator.comparingLong((Topic t) -> t.activityUs).reversed());
        } else if ("popular_discussed".equals(type)) {
            l.sort(Comparator.comparingInt((Topic t) -> Store.replyCount(sp, t)).reversed().thenComparing(latest));
        } else if ("recommended".equals(type)) {
            List<Topic> flagged = new ArrayList<>();
            for (Topic t : l) {
                if (t.recommended) flagged.add(t);
            }
            l = flagged;
            l.sort(latest);
        } else {
            l.sort(latest);
        }
        return l;
    }

    static JsonObject topicPage(Space sp, List<Topic> l, Req r) {
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Topic t : Http.page(l, r, 10, meta)) arr.add(st().topic(sp, t));
        return listOf("topics", arr, meta[0]);
    }

    // ---- legacy username check: in the space when it exists ----

    static Object validateUsername(Req r) {
        Space sp = st().spaceByIdentifier(r.identifier);
        if (sp == null) return Passport.validateUsername(r);
        Account self = Passport.optional(r);
        String problem = Passport.memberUsernameProblem(sp, r.str("username"), self == null ? null : self.id);
        return obj("validate", problem == null, "code", problem == null ? "ok" : problem);
    }

    // ---- membership ----

    static Object join(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        Member m = sp.members.get(a.id);
        String username = r.str("username");
        if (m == null) {
            if (username == null) username = a.username;
            String problem = Passport.memberUsernameProblem(sp, username, a.id);
            if (problem != null) throw err(422, problem, "username: " + problem);
            m = new Member();
            m.accountId = a.id;
            m.username = username;
            m.avatar = a.avatar;
            m.bio = a.bio;
            m.joinedUs = Store.nowUs();
            if (a.id.equals(sp.webmasterId)) m.role = "webmaster";
            sp.members.put(a.id, m);
        } else {
            // An existing member keeps the nickname of this space: the drawer's switch sends the
            // nickname of the space it leaves (HomeActivity.addSpace).
            m.left = false;
        }
        Http.Part avatar = r.image("avatar");
        if (avatar != null) m.avatar = st.storeUpload(avatar, ".jpg");
        a.lastSpaceId = sp.id;
        return st.session(a, sp, r.token(), true);
    }

    static Object joined(Req r) {
        Space sp = space(r);
        Account a = Passport.optional(r);
        Member m = a == null ? null : sp.members.get(a.id);
        return obj("joined", m != null, "left", m != null && m.left);
    }

    static Object webmaster(Req r) {
        Space sp = space(r);
        if (sp.webmasterId == null) throw err(404, "not_found");
        return st().session(st().needAccount(sp.webmasterId), sp, null, false);
    }

    static Object leave(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        Member m = Store.member(sp, a.id);
        if (m == null) throw err(403, "not_member");
        m.left = true;
        Space next = null;
        for (Space s : st.spaces.values()) {
            if (s != sp && Store.member(s, a.id) != null && (next == null || s.id.equals(a.lastSpaceId))) next = s;
        }
        a.lastSpaceId = next == null ? null : next.id;
        return obj("last_space", next == null ? null : st.space(next));
    }

    // ---- boards and topics ----

    static JsonObject boards(Req r) {
        Space sp = space(r);
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Board b : Http.page(Store.liveBoards(sp), r, 10, meta)) arr.add(st().board(sp, b));
        return listOf("boards", arr, meta[0]);
    }

    static Object boardsTopics(Req r) {
        Space sp = space(r);
        JsonArray arr = new JsonArray();
        for (Board b : Store.liveBoards(sp)) {
            List<Topic> l = new ArrayList<>();
            for (Topic t : visibleTopics(sp)) {
                if (t.boardId.equals(b.id)) l.add(t);
            }
            JsonArray topics = new JsonArray();
            for (Topic t : sorted(sp, l, "latest").subList(0, Math.min(3, l.size()))) topics.add(st().topic(sp, t));
            arr.add(obj("id", b.id, "name", b.name, "topics", topics));
        }
        return obj("boards", arr);
    }

    static Object boardTopics(Req r) {
        Space sp = space(r);
        Board b = Store.needBoard(sp, r.var("id"));
        List<Topic> l = new ArrayList<>();
        for (Topic t : visibleTopics(sp)) {
            if (t.boardId.equals(b.id)) l.add(t);
        }
        String type = r.str("type") == null ? "latest_replied" : r.str("type");
        return topicPage(sp, sorted(sp, l, type), r);
    }

    static Object topics(Req r) {
        Space sp = space(r);
        String type = r.str("type") == null ? "latest" : r.str("type");
        return topicPage(sp, sorted(sp, visibleTopics(sp), type), r);
    }

    static Object topicDetail(Req r) {
        Space sp = space(r);
        Topic t = Store.needTopic(sp, r.var("id"));
        t.views++;
        Account a = Passport.optional(r);
        return st().topicDetail(sp, t, a == null ? null : a.id);
    }

    static void applyTopicFields(Req r, Topic t) {
        if (r.str("title") != null) t.title = r.str("title");
        if (r.params.containsKey("body")) {
            t.body = r.params.get("body");
            t.excerpt = Store.plain(t.body, 100);
        }
        if (r.params.containsKey("attachment_url")) t.attachmentUrl = r.params.get("attachment_url");
        if (r.params.containsKey("attachment_type")) t.attachmentType = r.params.get("attachment_type");
    }

    static Object publishTopic(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        poster(sp, a);
        Board b = Store.needBoard(sp, r.var("id"));
        String title = r.need("title");
        Topic t = new Topic();
        t.id = Store.newId();
        t.boardId = b.id;
        t.userId = a.id;
        t.title = title;
        t.body = "";
        t.excerpt = "";
        applyTopicFields(r, t);
        t.createdUs = Store.nowUs();
        t.activityUs = t.createdUs;
        sp.topics.put(t.id, t);
        for (String uid : Store.mentions(t.body)) {
            Notification n = st.notify(sp, uid, a.id, "mentioned_in_topic");
            if (n != null) n.topicId = t.id;
        }
        return st.topicDetail(sp, t, a.id);
    }

    static Object updateTopic(Req r) {
        Account a = Passport.auth(r);
        Space sp = space(r);
        Topic t = Store.needTopic(sp, r.var("id"));
        boolean own = t.userId.equals(a.id) && Store.member(sp, a.id) != null;
        if (!own && !Store.canModerate(sp, a.id, t.boardId)) throw err(403, "forbidden");
        if (r.params.containsKey("title") && r.str("title") == null) throw err(422, "param_missing", "title is required");
        applyTopicFields(r, t);
        return st().topicDetail(sp, t, a.id);
    }

    static Object deleteTopic(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        Topic t = Store.needTopic(sp, r.var("id"));
        boolean own = t.userId.equals(a.id) && Store.member(sp, a.id) != null;
        if (!own && !Store.canModerate(sp, a.id, t.boardId)) throw err(403, "forbidden");
        t.deleted = true;
        if (!own) {
            Notification n = st.notify(sp, t.userId, a.id, "topic_deleted");
            if (n != null) n.topicId = t.id;
        }
        return new JsonObject();
    }

    static Object moveTopic(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        Topic t = Store.needTopic(sp, r.need("topic_id"));
        Board to = Store.needBoard(sp, r.need("board_id"));
        if (!Store.canModerate(sp, a.id, t.boardId)) throw err(403, "forbidden");
        if (!to.id.equals(t.boardId)) {
            t.boardId = to.id;
            Notification n = st.notify(sp, t.userId, a.id, "topic_moved");
            if (n != null) {
                n.topicId = t.id;
                n.boardId = to.id;
            }
        }
        return new JsonObject();
    }

    static Object closeTopic(Req r, boolean close) {
        Account a = Passport.auth(r);
        Space sp = space(r);
        Topic t = Store.needTopic(sp, r.need("topic_id"));
        if (!Store.canModerate(sp, a.id, t.boardId)) throw err(403, "forbidden");
        t.closed = close;
        return new JsonObject();
    }

    static Object favorites(Req r) {
        Account a = Passport.auth(r);
        Space sp = space(r);
        List<Topic> l = new ArrayList<>();
        List<String> ids = new ArrayList<>(sp.favorites.getOrDefault(a.id, new ArrayList<>()));
        java.util.Collections.reverse(ids);
        for (String id : ids) {
            Topic t = sp.topics.get(id);
            if (t != null && Store.visible(sp, t)) l.add(t);
        }
        return topicPage(sp, l, r);
    }

    static Object favorite(Req r, boolean add) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        String topicId = r.need("topic_id");
        List<String> mine = sp.favorites.computeIfAbsent(a.id, k -> new ArrayList<>());
        if (add) {
            Topic t = Store.needTopic(sp, topicId);
            if (t.favoritedBy.add(a.id)) {
                mine.add(t.id);
                Notification n = st.notify(sp, t.userId, a.id, "topic_favorited");
                if (n != null) n.topicId = t.id;
            }
        } else {
            Topic t = sp.topics.get(topicId);
            if (t == null) throw err(404, "not_found");
            t.favoritedBy.remove(a.id);
            mine.remove(t.id);
        }
        return new JsonObject();
    }

    static Object react(Req r, String reaction, boolean add) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        Topic t = Store.needTopic(sp, r.var("id"));
        if (reaction == null || !Arrays.asList(Store.REACTIONS).contains(reaction)) throw err(422, "reaction_invalid");
        Set<String> who = t.reactions.computeIfAbsent(reaction, k -> new LinkedHashSet<>());
        if (add) {
            if (who.add(a.id)) {
                Notification n = st.notify(sp, t.userId, a.id, "topic_reacted");
                if (n != null) {
                    n.topicId = t.id;
                    n.reaction = reaction;
                }
            }
        } else {
            who.remove(a.id);
        }
        return obj("reactions_count", st.reactionsCount(t.reactions), "my_reactions", st.myReactions(t.reactions, a.id));
    }

    static List<Reply> topLevel(Space sp, Topic t) {
        List<Reply> l = new ArrayList<>();
        for (Reply x : sp.replies.values()) {
            if (x.topicId.equals(t.id) && x.parentId == null) l.add(x);
        }
        l.sort(Comparator.comparingInt((Reply x) -> x.floor));
        return l;
    }

    static Object replies(Req r) {
        Space sp = space(r);
        Topic t = Store.needTopic(sp, r.var("id"));
        int childSize = r.integer("child_replies_size", 3);
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Reply x : Http.after(topLevel(sp, t), r.str("after"), x -> x.id, r.integer("count", 10), meta)) {
            arr.add(st().reply(sp, x, childSize, true));
        }
        return listOf("replies", arr, meta[0]);
    }

    static Object publishReply(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        poster(sp, a);
        Topic t = Store.needTopic(sp, r.var("id"));
        if (t.closed) throw err(403, "topic_closed");
        Reply x = new Reply();
        x.id = Store.newId();
        x.topicId = t.id;
        x.userId = a.id;
        x.body = r.str("body") == null ? "" : r.str("body");
        if (r.str("attachment[url]") != null) {
            x.attachment = obj("type", r.str("attachment[type]") == null ? "image" : r.str("attachment[type]"),
                    "url", r.str("attachment[url]"),
                    "meta", obj("w", r.str("attachment[meta][w]") == null ? "0" : r.str("attachment[meta][w]"),
                            "h", r.str("attachment[meta][h]") == null ? "0" : r.str("attachment[meta][h]")));
        }
        if (x.body.isEmpty() && x.attachment == null) throw err(422, "param_missing", "body is required");
        Reply repliedTo = null;
        if (r.str("parent_id") != null) {
            repliedTo = Store.needReply(sp, r.str("parent_id"));
            if (!repliedTo.topicId.equals(t.id)) throw err(422, "parent_invalid");
            // one level of nesting: a reply to a child reply joins its top-level parent
            x.parentId = repliedTo.parentId == null ? repliedTo.id : repliedTo.parentId;
        } else {
            x.floor = ++t.floors;
        }
        x.createdUs = Store.nowUs();
        t.activityUs = x.createdUs;
        sp.replies.put(x.id, x);
        Set<String> notified = new LinkedHashSet<>();
        if (x.parentId == null) {
            Notification n = st.notify(sp, t.userId, a.id, "topic_replied");
            if (n != null) {
                n.topicId = t.id;
                n.replyId = x.id;
                notified.add(t.userId);
            }
            for (String uid : Store.mentions(x.body)) {
                if (!notified.add(uid)) continue;
                Notification m = st.notify(sp, uid, a.id, "mentioned_in_parent_reply");
                if (m != null) {
                    m.topicId = t.id;
                    m.replyId = x.id;
                }
            }
        } else {
            Notification n = st.notify(sp, repliedTo.userId, a.id, "reply_replied");
            if (n != null) {
                n.topicId = t.id;
                n.parentReplyId = x.parentId;
                n.childReplyId = x.id;
                notified.add(repliedTo.userId);
            }
            for (String uid : Store.mentions(x.body)) {
                if (!notified.add(uid)) continue;
                Notification m = st.notify(sp, uid, a.id, "mentioned_in_child_reply");
                if (m != null) {
                    m.topicId = t.id;
                    m.parentReplyId = x.parentId;
                    m.childReplyId = x.id;
                }
            }
        }
        return st.reply(sp, x, 3, true);
    }

    static Object repliers(Req r) {
        Store st = st();
        Space sp = space(r);
        Topic t = Store.needTopic(sp, r.var("id"));
        List<String> ids = new ArrayList<>();
        for (Reply x : sp.replies.values()) {
            if (x.topicId.equals(t.id) && !x.deleted && !ids.contains(x.userId)) ids.add(x.userId);
        }
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (String id : Http.page(ids, r, 30, meta)) arr.add(st.user(sp, id));
        return listOf("users", arr, meta[0]);
    }

    static Object reply(Req r) {
        Space sp = space(r);
        Reply x = Store.needReply(sp, r.var("id"));
        if (!Store.visible(sp, sp.topics.get(x.topicId))) throw err(404, "not_found");
        return st().reply(sp, x, 3, true);
    }

    static Object childReplies(Req r) {
        Space sp = space(r);
        Reply x = Store.needReply(sp, r.var("id"));
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Reply c : Http.after(Store.children(sp, x), r.str("after"), c -> c.id, r.integer("count", 10), meta)) {
            arr.add(st().reply(sp, c, 0, true));
        }
        return listOf("replies", arr, meta[0]);
    }

    static Object nearReplies(Req r) {
        Store st = st();
        Space sp = space(r);
        Reply x = Store.needReply(sp, r.var("id"));
        Topic t = Store.needTopic(sp, x.topicId);
        Reply top = x.parentId == null ? x : Store.needReply(sp, x.parentId);
        List<Reply> level = topLevel(sp, t);
        int i = level.indexOf(top);
        JsonArray arr = new JsonArray();
        for (Reply n : level.subList(Math.max(0, i - 2), Math.min(level.size(), i + 3))) arr.add(st.reply(sp, n, 3, false));
        return obj("replies", arr, "reply", st.reply(sp, x, 3, false), "topic", st.topic(sp, t));
    }

    static Object deleteReply(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        Reply x = Store.needReply(sp, r.var("id"));
        Topic t = sp.topics.get(x.topicId);
        boolean own = x.userId.equals(a.id) && Store.member(sp, a.id) != null;
        if (!own && !Store.canModerate(sp, a.id, t.boardId)) throw err(403, "forbidden");
        x.deleted = true;
        if (!own) {
            Notification n = st.notify(sp, x.userId, a.id, "reply_deleted");
            if (n != null) {
                n.topicId = t.id;
                n.replyId = x.id;
            }
        }
        return new JsonObject();
    }

    static Object searchTopics(Req r) {
        Store st = st();
        Space sp = space(r);
        String kw = r.str("value");
        List<Topic> l = new ArrayList<>();
        for (Topic t : sorted(sp, visibleTopics(sp), "latest")) {
            if (kw == null || Admin.contains(t.title, kw) || Admin.contains(Store.plain(t.body, 100000), kw)) l.add(t);
        }
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Topic t : Http.page(l, r, 10, meta)) arr.add(st.searchTopic(sp, t, kw));
        return listOf("topics", arr, meta[0]);
    }

    static List<String> matchingMembers(Space sp, String kw) {
        List<String> exact = new ArrayList<>();
        List<String> partial = new ArrayList<>();
        for (Member m : sp.members.values()) {
            if (m.left) continue;
            if (kw == null || Admin.contains(m.username, kw)) {
                (kw != null && m.username.equalsIgnoreCase(kw) ? exact : partial).add(m.accountId);
            }
        }
        exact.addAll(partial);
        return exact;
    }

    static Object searchUsers(Req r) {
        Space sp = space(r);
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (String id : Http.page(matchingMembers(sp, r.str("value")), r, 10, meta)) arr.add(st().user(sp, id));
        return listOf("users", arr, meta[0]);
    }

    static Object typeahead(Req r) {
        Space sp = space(r);
        JsonArray arr = new JsonArray();
        List<String> ids = matchingMembers(sp, r.any("value", "q", "keyword", "username"));
        for (String id : ids.subList(0, Math.min(ids.size(), r.integer("count", 10)))) arr.add(st().user(sp, id));
        return obj("users", arr);
    }

    static Object homeBanners(Req r) {
        Space sp = space(r);
        long now = Store.nowS();
        List<Banner> l = new ArrayList<>();
        for (int i = sp.banners.size() - 1; i >= 0; i--) {
            Banner b = sp.banners.get(i);
            if ("home".equals(b.bannerType) && (b.startS == 0 || b.startS <= now) && (b.endS == 0 || now <= b.endS)) l.add(b);
        }
        JsonArray arr = new JsonArray();
        for (Banner b : l.subList(0, Math.min(l.size(), r.integer("count", 10)))) arr.add(st().banner(b));
        return obj("banners", arr, "meta", obj("more", l.size() > arr.size(), "remaining", String.valueOf(l.size() - arr.size())));
    }

    static Object report(Req r) {
        Account a = Passport.auth(r);
        Space sp = space(r);
        String type = r.need("reportable_type");
        String id = r.need("reportable_id");
        if (type.equals("Topic")) Store.needTopic(sp, id);
        else if (type.equals("Reply")) Store.needReply(sp, id);
        else throw err(422, "reportable_type_invalid");
        Report rep = new Report();
        rep.reportableType = type;
        rep.reportableId = id;
        rep.reason = r.need("reason");
        rep.textReason = r.str("text_reason");
        rep.reporterId = a.id;
        rep.createdUs = Store.nowUs();
        sp.reports.add(rep);
        return new JsonObject();
    }

    // ---- current user / other users ----

    static Object updateUser(Req r) {
        Account a = Passport.auth(r);
        Space sp = space(r);
        Member m = Store.member(sp, a.id);
        if (m == null) throw err(403, "not_member");
        String username = r.str("username");
        if (username != null && !username.equals(m.username)) {
            String problem = Passport.memberUsernameProblem(sp, username, a.id);
            if (problem != null) throw err(422, problem, "username: " + problem);
            m.username = username;
        }
        if (r.params.containsKey("bio")) m.bio = r.params.get("bio");
        return st().session(a, sp, r.token(), true);
    }

    static Object setAvatar(Req r) {
        Account a = Passport.auth(r);
        Space sp = space(r);
        Http.Part p = r.image("avatar");
        if (p == null) throw err(422, "param_missing", "avatar is required");
        String url = st().storeUpload(p, ".jpg");
        Member m = Store.member(sp, a.id);
        if (m != null) m.avatar = url;
        else a.avatar = url;
        return obj("url", url);
    }

    static Object userTopics(Req r) {
        Store st = st();
        Space sp = space(r);
        String uid = st.needAccount(r.var("id")).id;
        List<Topic> l = new ArrayList<>();
        for (Topic t : sorted(sp, visibleTopics(sp), "latest")) {
            if (t.userId.equals(uid)) l.add(t);
        }
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Topic t : Http.after(l, r.str("after"), t -> t.id, r.integer("size", r.integer("count", 10)), meta)) arr.add(st.topic(sp, t));
        return listOf("topics", arr, meta[0]);
    }

    static Object userReplies(Req r) {
        Store st = st();
        Space sp = space(r);
        String uid = st.needAccount(r.var("id")).id;
        List<Reply> l = new ArrayList<>();
        for (Reply x : sp.replies.values()) {
            if (x.userId.equals(uid) && !x.deleted && Store.visible(sp, sp.topics.get(x.topicId))) l.add(x);
        }
        l.sort(Comparator.comparingLong((Reply x) -> x.createdUs).reversed());
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Reply x : Http.after(l, r.str("after"), x -> x.id, r.integer("size", r.integer("count", 10)), meta)) arr.add(st.reply(sp, x, 0, true));
        return listOf("replies", arr, meta[0]);
    }

    static Object ban(Req r, boolean on) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        if (!Store.canModerateAny(sp, a.id)) throw err(403, "forbidden");
        String uid = r.need("user_id");
        Member target = sp.members.get(uid);
        if (target == null) throw err(404, "user_not_found");
        if (on) {
            if (uid.equals(a.id) || "webmaster".equals(target.role) || ("admin".equals(target.role) && !Store.isAdmin(sp, a.id))) {
                throw err(403, "forbidden");
            }
            String end = r.need("end_time");
            long endS;
            try {
                endS = (long) Double.parseDouble(end);
            } catch (NumberFormatException e) {
                throw err(422, "param_invalid", "end_time must be epoch seconds");
            }
            target.banEnd = endS <= 0 ? Store.FOREVER : endS;
            Notification n = st.notify(sp, uid, a.id, "user_banned");
            if (n != null) n.endTs = target.banEnd;
        } else {
            target.banEnd = 0;
            st.notify(sp, uid, a.id, "user_unban");
        }
        return new JsonObject();
    }

    static final DateTimeFormatter STS_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);

    static Object sts(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        String reason = r.str("reason") == null ? "topic" : r.str("reason");
        if (!reason.equals("topic") && !reason.equals("message")) throw err(422, "reason_invalid");
        // Unlike Alibaba Cloud STS, which issues temporary keys that OSS accepts, this stub makes
        // the key id, secret and security token locally from random tokens. It never contacts the
        // service and records them only in stsIssued. It also fixes the region to cn-hangzhou,
        // derives the bucket from the reason, and sets expiry to one hour from now, so OSS would
        // not recognise these keys.
        Sts s = new Sts();
        s.accessKeyId = "STS." + Store.randomToken().substring(0, 20);
        s.accessKeySecret = Store.randomToken();
        s.securityToken = Store.randomToken() + Store.randomToken();
        s.bucket = "morespace-" + reason;
        s.area = "cn-hangzhou";
        s.dir = sp.identifier;
        s.accountId = a.id;
        s.reason = reason;
        s.expiresS = Store.nowS() + 3600;
        st.stsIssued.add(s);
        return obj("access_key_id", s.accessKeyId, "access_key_secret", s.accessKeySecret,
                "security_token", s.securityToken,
                "expiration", STS_TIME.format(java.time.Instant.ofEpochSecond(s.expiresS)),
                "oss_bucket_name", s.bucket, "oss_area", s.area, "oss_dir_name", s.dir, "session_name", a.id);
    }

    static Object settings(Req r) {
        Space sp = space(r);
        String url = sp.myappUrl != null ? sp.myappUrl : st().baseUrl + "/hub/spaces/" + sp.identifier;
        return obj("myapp_url", url, "enable_invitation_code", sp.enableInvitation);
    }

    static Invitation findCode(Space sp, String code) {
        for (Invitation i : sp.invitations) {
            if (i.code.equalsIgnoreCase(code)) return i;
        }
        return null;
    }

    static Object checkInvitation(Req r) {
        Space sp = space(r);
        Invitation i = findCode(sp, r.need("code"));
        return obj("available", i != null && i.inviteeId == null);
    }

    static Object invitations(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        List<Invitation> mine = new ArrayList<>();
        int unused = 0;
        for (int i = sp.invitations.size() - 1; i >= 0; i--) {
            Invitation inv = sp.invitations.get(i);
            if (!inv.ownerId.equals(a.id)) continue;
            String category = r.str("category");
            boolean used = inv.inviteeId != null;
            if (!used) unused++;
            if (category == null || category.equals("all") || (category.equals("used") == used)) mine.add(inv);
        }
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Invitation inv : Http.page(mine, r, 10, meta)) arr.add(st.invitation(sp, inv));
        meta[0].addProperty("remaining", String.valueOf(unused));
        return listOf("invitation_codes", arr, meta[0]);
    }

    static Object createInvitation(Req r) {
        Account a = Passport.auth(r);
        Space sp = space(r);
        if (Store.member(sp, a.id) == null) throw err(403, "not_member");
        int unused = 0;
        for (Invitation inv : sp.invitations) {
            if (inv.ownerId.equals(a.id) && inv.inviteeId == null) unused++;
        }
        if (unused >= MAX_UNUSED_INVITATIONS) throw err(422, "invitation_limit");
        return invitationFor(sp, a.id);
    }

    /** Creates an unused invitation code owned by the user. */
    static Object invitationFor(Space sp, String ownerId) {
        Invitation inv = new Invitation();
        inv.id = Store.newId();
        inv.ownerId = ownerId;
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        java.util.Random rnd = new java.util.Random();
        do {
            StringBuilder sb = new StringBuilder();
            // six characters: the invitation screen checks a code once six are typed
            for (int i = 0; i < 6; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
            inv.code = sb.toString();
        } while (Passport.findInvitation(inv.code) != null);
        inv.createdUs = Store.nowUs();
        sp.invitations.add(inv);
        return st().invitation(sp, inv);
    }

    static Object bindMobile(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        String phone = r.any("phone_number", "mobile[phone_number]");
        if (phone == null) throw err(422, "param_missing", "phone_number is required");
        String pw = r.any("password", "mobile[password]");
        String pp = Passport.passwordProblem(pw);
        if (pp != null) throw err(422, pp);
        Account owner = st.accountByPhone(phone);
        if (owner != null && owner != a) throw err(422, "phone_taken");
        Passport.consumeVerified(phone, "bind_mobile", "registration");
        a.phone = phone;
        a.password = pw;
        a.loginMethods.add("mobile");
        return new JsonObject();
    }

    static Object changePhone(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        String phone = r.need("phone_number");
        Account owner = st.accountByPhone(phone);
        if (owner != null && owner != a) throw err(422, "phone_taken");
        Passport.consumeVerified(phone, "change_phone_number");
        a.phone = phone;
        a.loginMethods.add("mobile");
        return new JsonObject();
    }

    static Object bindThirdParty(Req r, String provider) {
        Store st = st();
        Account a = Passport.auth(r);
        String uid = r.need("uid");
        for (Account x : st.accounts.values()) {
            if (x != a && uid.equals(provider.equals("wechat") ? x.wechatUid : x.weiboUid)) throw err(422, "account_bound");
        }
        if (provider.equals("wechat")) a.wechatUid = uid;
        else a.weiboUid = uid;
        a.loginMethods.add(provider);
        return new JsonObject();
    }

    static Object unbind(Req r, String provider) {
        Account a = Passport.auth(r);
        if (!a.loginMethods.contains(provider)) throw err(422, "not_bound");
        if (a.loginMethods.size() <= 1) throw err(422, "last_login_method");
        a.loginMethods.remove(provider);
        if (provider.equals("wechat")) a.wechatUid = null;
        else if (provider.equals("weibo")) a.weiboUid = null;
        else {
            a.phone = null;
            a.password = null;
        }
        return new JsonObject();
    }

    // ---- space administration ----

    static Space adminSpace(Req r, Account a) {
        Space sp = space(r);
        if (!Store.isAdmin(sp, a.id)) throw err(403, "forbidden");
        return sp;
    }

    static Object saveBoard(Req r, String id) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = adminSpace(r, a);
        Board b;
        if (id == null) {
            b = new Board();
            b.id = Store.newId();
            b.name = r.need("name");
            b.createdUs = Store.nowUs();
        } else {
            b = Store.needBoard(sp, id);
            if (r.str("name") != null) b.name = r.str("name");
        }
        if (r.params.containsKey("description")) b.description = r.params.get("description");
        Http.Part image = r.image("image");
        if (image != null) b.image = st.storeUpload(image, ".jpg");
        List<Board> live = Store.liveBoards(sp);
        live.remove(b);
        int pos = r.integer("position", id == null ? live.size() + 1 : Store.liveBoards(sp).indexOf(b) + 1);
        pos = Math.max(1, Math.min(live.size() + 1, pos));
        live.add(pos - 1, b);
        List<Board> dead = new ArrayList<>();
        for (Board x : sp.boards) {
            if (x.deleted) dead.add(x);
        }
        sp.boards.clear();
        sp.boards.addAll(live);
        sp.boards.addAll(dead);
        return st.board(sp, b);
    }

    static Object deleteBoard(Req r) {
        Account a = Passport.auth(r);
        Space sp = adminSpace(r, a);
        Board b = Store.needBoard(sp, r.var("id"));
        b.deleted = true;
        sp.boards.remove(b);
        sp.boards.add(b);
        return new JsonObject();
    }

    static Object moderators(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = adminSpace(r, a);
        Board b = Store.needBoard(sp, r.var("id"));
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (String uid : Http.page(new ArrayList<>(b.moderators), r, 10, meta)) arr.add(st.user(sp, uid));
        return obj("moderators", arr, "meta", meta[0]);
    }

    static Object moderator(Req r, String boardId, String userId, boolean add) {
        Account a = Passport.auth(r);
        Space sp = adminSpace(r, a);
        Board b = Store.needBoard(sp, boardId);
        if (userId == null) throw err(422, "param_missing", "user_id is required");
        if (add) {
            if (Store.member(sp, userId) == null) throw err(404, "user_not_found");
            b.moderators.add(userId);
        } else {
            b.moderators.remove(userId);
        }
        return new JsonObject();
    }

    static Object adminBanners(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = adminSpace(r, a);
        List<Banner> l = new ArrayList<>(sp.banners);
        java.util.Collections.reverse(l);
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Banner b : Http.page(l, r, 10, meta)) arr.add(st.banner(b));
        return obj("banners", arr, "meta", meta[0]);
    }

    static long epochParam(Req r, String key, long def) {
        String v = r.str(key);
        if (v == null) return def;
        try {
            return (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw err(422, "param_invalid", key + " must be epoch seconds");
        }
    }

    static Object saveBanner(Req r, String id) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = adminSpace(r, a);
        Banner b;
        if (id == null) {
            b = new Banner();
            b.id = Store.newId();
            b.createdUs = Store.nowUs();
        } else {
            b = findBanner(sp, id);
        }
        if (r.params.containsKey("title")) b.title = r.params.get("title");
        if (r.params.containsKey("subtitle")) b.subtitle = r.params.get("subtitle");
        if (r.str("ad") != null) b.ad = r.bool("ad");
        if (r.str("banner_type") != null) b.bannerType = r.str("banner_type");
        if (r.str("jumpable[type]") != null) b.jumpType = r.str("jumpable[type]");
        if (r.params.containsKey("jumpable[url]")) b.jumpUrl = r.params.get("jumpable[url]");
        if (r.params.containsKey("jumpable[id]")) b.jumpId = r.params.get("jumpable[id]");
        b.startS = epochParam(r, "start_ts", b.startS);
        b.endS = epochParam(r, "end_ts", b.endS);
        Http.Part image = r.image("image");
        if (image != null) b.image = st.storeUpload(image, ".jpg");
        b.updatedUs = Store.nowUs();
        if (id == null) sp.banners.add(b);
        return st.banner(b);
    }

    static Banner findBanner(Space sp, String id) {
        for (Banner b : sp.banners) {
            if (b.id.equals(id)) return b;
        }
        throw err(404, "not_found");
    }

    static Object deleteBanner(Req r) {
        Account a = Passport.auth(r);
        Space sp = adminSpace(r, a);
        sp.banners.remove(findBanner(sp, r.var("id")));
        return new JsonObject();
    }

    // ---- notifications ----

    static Object notifications(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        List<Notification> mine = new ArrayList<>();
        for (int i = sp.notifications.size() - 1; i >= 0; i--) {
            Notification n = sp.notifications.get(i);
            if (n.recipientId.equals(a.id)) mine.add(n);
        }
        int count = r.integer("count", 30);
        JsonObject[] meta = new JsonObject[1];
        List<Notification> page;
        if (r.str("before") != null) {
            // badge check: the ones newer than the saved ts, newest first
            long since = Store.parseTs(r.str("before"));
            List<Notification> newer = new ArrayList<>();
            for (Notification n : mine) {
                if (n.createdUs > since) newer.add(n);
            }
            page = Http.after(newer, null, n -> n.id, count, meta);
        } else {
            page = Http.after(mine, r.str("after"), n -> n.id, count, meta);
        }
        JsonArray arr = new JsonArray();
        for (Notification n : page) arr.add(st.notification(sp, n));
        return listOf("notifications", arr, meta[0]);
    }

    static Object deleteNotification(Req r) {
        Account a = Passport.auth(r);
        Space sp = space(r);
        sp.notifications.removeIf(n -> n.id.equals(r.var("id")) && n.recipientId.equals(a.id));
        return new JsonObject();
    }

    // ---- private letters ----

    static String partnerOf(Req r, Account me) {
        String ch = r.var("channel");
        if (ch == null || !ch.startsWith("D") || ch.length() < 2) throw err(422, "channel_invalid");
        String partner = ch.substring(1);
        st().needAccount(partner);
        if (partner.equals(me.id)) throw err(422, "channel_invalid");
        return partner;
    }

    static Object conversations(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        List<String> partners = new ArrayList<>();
        for (int i = sp.messages.size() - 1; i >= 0; i--) {
            Message m = sp.messages.get(i);
            String p = m.senderId.equals(a.id) ? m.recipientId : m.recipientId.equals(a.id) ? m.senderId : null;
            if (p != null && !partners.contains(p)) partners.add(p);
        }
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (String p : Http.page(partners, r, 10, meta)) arr.add(st.conversation(sp, a.id, p));
        return listOf("conversations", arr, meta[0]);
    }

    static Object history(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        String partner = partnerOf(r, a);
        long before = r.str("before") == null ? Long.MAX_VALUE : Store.parseTs(r.str("before"));
        List<Message> l = new ArrayList<>();
        for (int i = sp.messages.size() - 1; i >= 0; i--) {
            Message m = sp.messages.get(i);
            if (Store.between(m, a.id, partner) && m.createdUs < before) l.add(m);
        }
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Message m : Http.after(l, null, m -> m.id, r.integer("size", 15), meta)) arr.add(st.message(sp, m, a.id));
        return listOf("messages", arr, meta[0]);
    }

    static Object send(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        String partner = partnerOf(r, a);
        String uniqueId = r.str("unique_id");
        if (uniqueId != null) {
            for (Message m : sp.messages) {
                if (m.senderId.equals(a.id) && uniqueId.equals(m.uniqueId)) return st.message(sp, m, a.id);
            }
        }
        Message m = new Message();
        m.id = Store.newId();
        m.senderId = a.id;
        m.recipientId = partner;
        m.uniqueId = uniqueId;
        m.mediaType = r.str("media_type") == null ? "text" : r.str("media_type");
        m.text = r.str("text") == null ? "" : r.str("text");
        if (r.str("attachment[key]") != null) {
            JsonObject md = new JsonObject();
            for (String k : new String[]{"height", "width", "duration"}) {
                if (r.str("attachment[metadata][" + k + "]") != null) md.addProperty(k, r.str("attachment[metadata][" + k + "]"));
            }
            m.attachment = obj("key", r.str("attachment[key]"), "metadata", md);
        }
        if (m.mediaType.equals("text") && m.text.isEmpty()) throw err(422, "param_missing", "text is required");
        if (!m.mediaType.equals("text") && m.attachment == null) throw err(422, "param_missing", "attachment[key] is required");
        m.createdUs = Store.nowUs();
        sp.messages.add(m);
        Backend.faye().publish(Faye.userChannel(sp.id, partner), obj("type", "message", "message", st.message(sp, m, partner)));
        return st.message(sp, m, a.id);
    }

    static Object markRead(Req r) {
        Account a = Passport.auth(r);
        Space sp = space(r);
        String partner = partnerOf(r, a);
        long upTo = r.str("ts") == null ? Store.nowUs() : Store.parseTs(r.str("ts"));
        String key = a.id + "|" + partner;
        sp.readUs.put(key, Math.max(upTo, sp.readUs.getOrDefault(key, 0L)));
        return new JsonObject();
    }

    static Object offline(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space sp = space(r);
        long after = r.str("after") == null ? 0 : Store.parseTs(r.str("after"));
        List<Message> l = new ArrayList<>();
        for (Message m : sp.messages) {
            if ((m.senderId.equals(a.id) || m.recipientId.equals(a.id)) && m.createdUs >= after) l.add(m);
        }
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Message m : Http.after(l, null, m -> m.id, r.integer("size", 50), meta)) arr.add(st.message(sp, m, a.id));
        return listOf("messages", arr, meta[0]);
    }
}
