// Stand-in for the app's backend (passport, admin, hub, Faye servers), not the real service: admin server.
package stubs.backend;

import static stubs.backend.Http.err;
import static stubs.backend.Http.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import stubs.backend.Http.Req;
import stubs.backend.Store.Account;
import stubs.backend.Store.Category;
import stubs.backend.Store.Member;
import stubs.backend.Store.Space;
import stubs.backend.Store.Topic;

/**
 * A = {admin_server_url}/api/v1, every path under /hub (API.md §2.2.2): categories, space search,
 * cross-space topic search, creating, reading and editing spaces, my created / joined spaces, and
 * the account profile.
 */
public final class Admin {
    /** Identifiers a space may not take (they are passport / hub route names). */
    static final List<String> RESERVED = java.util.Arrays.asList("hub", "login", "register", "logout", "user",
            "validates", "verification_codes", "api", "spaces", "privacy", "uploads", "null");

    final Http.Router router = new Http.Router()
            .on("GET", "hub/categories", Admin::categories)
            .on("GET", "hub/search/spaces", Admin::searchSpaces)
            .on("GET", "hub/search/topics", Admin::searchTopics)
            .on("POST", "hub/spaces", Admin::createSpace)
            .on("GET", "hub/spaces/{x}", r -> st().space(st().needSpace(r.var("x"))))
            .on("PATCH", "hub/spaces/{x}", Admin::updateSpace)
            .on("GET", "hub/created_spaces", r -> mySpaces(r, true))
            .on("GET", "hub/joined_spaces", r -> mySpaces(r, false))
            .on("GET", "hub/user", r -> st().session(Passport.auth(r), null, r.token(), true))
            .on("PATCH", "hub/user/set_avatar", Passport::setAccountAvatar);

    static Store st() {
        return Backend.store();
    }

    static Object categories(Req r) {
        Store st = st();
        int size = Math.max(0, r.integer("spaces_size", 6));
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Category c : Http.page(st.categories, r, 50, meta)) {
            arr.add(st.category(c, size));
        }
        return obj("categories", arr, "meta", meta[0]);
    }

    static boolean contains(String text, String kw) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(kw.toLowerCase(Locale.ROOT));
    }

    static Object searchSpaces(Req r) {
        Store st = st();
        String kw = r.str("value");
        List<Space> found = new ArrayList<>();
        for (Space s : st.spaces.values()) {
            if (kw == null || contains(s.name, kw) || contains(s.identifier, kw) || contains(s.description, kw)) {
                found.add(s);
            }
        }
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Space s : Http.page(found, r, 10, meta)) arr.add(st.space(s));
        return obj("spaces", arr, "meta", meta[0]);
    }

    static Object searchTopics(Req r) {
        Store st = st();
        String kw = r.str("value");
        List<Object[]> found = new ArrayList<>();
        for (Space s : st.spaces.values()) {
            for (Topic t : s.topics.values()) {
                if (Store.visible(s, t) && (kw == null || contains(t.title, kw) || contains(Store.plain(t.body, 100000), kw))) {
                    found.add(new Object[]{s, t});
                }
            }
        }
        found.sort(Comparator.comparingLong((Object[] o) -> ((Topic) o[1]).createdUs).reversed());
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Object[] o : Http.page(found, r, 10, meta)) arr.add(st.searchTopic((Space) o[0], (Topic) o[1], kw));
        return obj("topics", arr, "meta", meta[0]);
    }

    /** A URL slug for a new space: lower-case letters and digits of the name, made unique. */
    static String identifierFor(String name) {
        String base = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (base.isEmpty() || RESERVED.contains(base)) base = "space";
        String id = base;
        for (int i = 2; st().spaceByIdentifier(id) != null || RESERVED.contains(id); i++) id = base + "-" + i;
        return id;
    }

    static Object createSpace(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        String name = r.need("name");
        String description = r.str("description") == null ? "" : r.str("description");
        if (description.length() > 80) throw err(422, "description_too_long");
        Space s = new Space();
        s.id = Store.newId();
        s.identifier = identifierFor(name);
        s.name = name;
        s.description = description;
        s.createdUs = Store.nowUs();
        s.webmasterId = a.id;
        Http.Part icon = r.image("icon");
        if (icon != null) s.icon = st.storeUpload(icon, ".png");
        Member m = new Member();
        m.accountId = a.id;
        m.username = a.username;
        m.role = "webmaster";
        m.joinedUs = s.createdUs;
        s.members.put(a.id, m);
        st.spaces.put(s.id, s);
        a.lastSpaceId = s.id;
        return st.space(s);
    }

    static Object updateSpace(Req r) {
        Store st = st();
        Account a = Passport.auth(r);
        Space s = st.needSpace(r.var("x"));
        if (!Store.isAdmin(s, a.id)) throw err(403, "forbidden");
        if (r.params.containsKey("name")) s.name = r.need("name");
        if (r.params.containsKey("description")) {
            String d = r.params.get("description");
            if (d.length() > 80) throw err(422, "description_too_long");
            s.description = d;
        }
        Http.Part icon = r.image("icon");
        if (icon != null) s.icon = st.storeUpload(icon, ".png");
        return st.space(s);
    }

    static Object mySpaces(Req r, boolean created) {
        Store st = st();
        Account a = Passport.auth(r);
        List<Space> list = new ArrayList<>();
        for (Space s : st.spaces.values()) {
            if (Store.member(s, a.id) == null) continue;
            boolean mine = a.id.equals(s.webmasterId);
            if (created == mine) list.add(s);
        }
        JsonObject[] meta = new JsonObject[1];
        JsonArray arr = new JsonArray();
        for (Space s : Http.page(list, r, 10, meta)) arr.add(st.space(s));
        return obj("spaces", arr, "meta", meta[0]);
    }
}
