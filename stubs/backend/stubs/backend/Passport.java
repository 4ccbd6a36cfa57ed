// Stand-in for the app's backend (passport, admin, hub, Faye servers), not the real service: passport server.
package stubs.backend;

import static stubs.backend.Http.err;
import static stubs.backend.Http.obj;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import stubs.backend.Http.Req;
import stubs.backend.Store.Account;
import stubs.backend.Store.Invitation;
import stubs.backend.Store.Member;
import stubs.backend.Store.Space;

/**
 * P = {passport_server_url}/api/v1 (API.md §2.2.1): login, registration, SMS codes, username
 * checks, the account profile, password reset and logout. The hub's legacy auth routes reuse these
 * handlers.
 */
public final class Passport {
    static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_\\-\\u4e00-\\u9fa5]+");
    static final String[] SMS_REASONS = {"registration", "reset_password", "bind_mobile", "change_phone_number"};
    private static final Random RANDOM = new Random();

    final Http.Router router = new Http.Router()
            .on("POST", "login", r -> login(r, null))
            .on("POST", "register", r -> register(r, null))
            .on("POST", "verification_codes", Passport::sendCode)
            .on("POST", "verification_codes/verify", Passport::verifyCode)
            .on("POST", "validates/username", Passport::validateUsername)
            .on("GET", "user", r -> {
                Account a = auth(r);
                return st().session(a, null, r.token(), true);
            })
            .on("PATCH", "user", Passport::updateUser)
            .on("PATCH", "user/set_avatar", r -> setAccountAvatar(r))
            .on("POST", "user/bind_mobile", Hub::bindMobile)
            .on("PATCH", "user/reset_password", Passport::resetPassword)
            .on("DELETE", "logout", Passport::logout);

    static Store st() {
        return Backend.store();
    }

    // ---- auth helpers shared by every area ----

    /** The account of the request's token; 401 when the token is missing or unknown. */
    static Account auth(Req r) {
        Account a = st().accountByToken(r.token());
        if (a == null) {
            throw err(401, "unauthorized", "a valid token is required");
        }
        return a;
    }

    /** The account of the request's token, or null (anonymous, also for a stale token). */
    static Account optional(Req r) {
        return st().accountByToken(r.token());
    }

    static String newToken(Account a) {
        String token = Store.randomToken();
        st().tokens.put(token, a.id);
        return token;
    }

    /** null when fine, else the code the client shows as "username_" + code. */
    static String usernameProblem(String name) {
        if (name == null || name.trim().isEmpty()) return "blank";
        if (name.length() < 2) return "too_short";
        if (name.length() > 15) return "too_long";
        if (!USERNAME.matcher(name).matches()) return "invalid";
        return null;
    }

    /** The account-level username check: valid and not used by another account. */
    static String accountUsernameProblem(String name, String selfId) {
        String p = usernameProblem(name);
        if (p != null) return p;
        for (Account a : st().accounts.values()) {
            if (!a.id.equals(selfId) && name.equalsIgnoreCase(a.username)) return "taken";
        }
        return null;
    }

    /** The in-space username check: valid and not used by another member of the space. */
    static String memberUsernameProblem(Space sp, String name, String selfId) {
        String p = usernameProblem(name);
        if (p != null) return p;
        for (Member m : sp.members.values()) {
            if (!m.accountId.equals(selfId) && name.equalsIgnoreCase(m.username)) return "taken";
        }
        return null;
    }

    static String passwordProblem(String pw) {
        if (pw == null) return "password_missing";
        if (pw.length() < 6 || pw.length() > 16) return "password_invalid";
        return null;
    }

    /** Uses up the verification of (phone, one of reasons); 422 code_not_verified if none. */
    static void consumeVerified(String phone, String... reasons) {
        for (String reason : reasons) {
            if (st().verified.remove(phone + "|" + reason)) {
                return;
            }
        }
        throw err(422, "code_not_verified", "verify an SMS code first");
    }

    // ---- handlers ----

    /** provider: null = from the fields; "wechat" / "weibo" for the legacy routes. */
    static Object login(Req r, String provider) {
        Store st = st();
        if (provider == null) {
            provider = r.str("wechat[uid]") != null ? "wechat" : r.str("weibo[uid]") != null ? "weibo" : "mobile";
        }
        Account a;
        if (provider.equals("mobile")) {
            String phone = r.any("mobile[phone_number]", "phone_number");
            String pw = r.any("mobile[password]", "password");
            if (phone == null || pw == null) throw err(422, "param_missing", "phone_number and password are required");
            a = st.accountByPhone(phone);
            if (a == null) throw err(422, "phone_not_registered");
            if (!pw.equals(a.password)) throw err(422, "wrong_password");
        } else {
            String uid = r.any(provider + "[uid]", "uid");
            if (uid == null) throw err(422, "param_missing", "uid is required");
            a = null;
            for (Account x : st.accounts.values()) {
                if (uid.equals(provider.equals("wechat") ? x.wechatUid : x.weiboUid)) a = x;
            }
            if (a == null) throw err(422, "unbound_account", "no account is bound to this " + provider + " user");
        }
        return st.session(a, null, newToken(a), true);
    }

    static Object register(Req r, String provider) {
        Store st = st();
        String phone = r.any("mobile[phone_number]", "phone_number");
        if (provider == null) {
            provider = r.str("wechat[uid]") != null ? "wechat" : r.str("weibo[uid]") != null ? "weibo" : "mobile";
        }
        String username = r.need("username");
        String problem = accountUsernameProblem(username, null);
        if (problem != null) throw err(422, problem, "username: " + problem);
        Invitation inv = null;
        String code = r.str("invitation_code");
        if (code != null) {
            inv = findInvitation(code);
            if (inv == null || inv.inviteeId != null) throw err(422, "invitation_code_invalid");
        }
        Account a = new Account();
        a.id = Store.newUserId();
        a.username = username;
        a.createdUs = Store.nowUs();
        if (provider.equals("mobile")) {
            String pw = r.any("mobile[password]", "password");
            if (phone == null) throw err(422, "param_missing", "phone_number is required");
            String pp = passwordProblem(pw);
            if (pp != null) throw err(422, pp);
            if (st.accountByPhone(phone) != null) throw err(422, "phone_taken");
            consumeVerified(phone, "registration");
            a.phone = phone;
            a.password = pw;
            a.loginMethods.add("mobile");
        } else {
            String uid = r.any(provider + "[uid]", "uid");
            if (uid == null) throw err(422, "param_missing", "uid is required");
            for (Account x : st.accounts.values()) {
                if (uid.equals(provider.equals("wechat") ? x.wechatUid : x.weiboUid)) throw err(422, "account_bound");
            }
            if (provider.equals("wechat")) a.wechatUid = uid;
            else a.weiboUid = uid;
            a.loginMethods.add(provider);
        }
        Http.Part avatar = r.image("avatar");
        if (avatar != null) a.avatar = st.storeUpload(avatar, ".jpg");
        st.accounts.put(a.id, a);
        if (inv != null) {
            inv.inviteeId = a.id;
            inv.usedUs = Store.nowUs();
        }
        return st.session(a, null, newToken(a), true);
    }

    static Invitation findInvitation(String code) {
        for (Space sp : st().spaces.values()) {
            for (Invitation i : sp.invitations) {
                if (i.code.equalsIgnoreCase(code)) return i;
            }
        }
        return null;
    }

    static Object sendCode(Req r) {
        Store st = st();
        String phone = r.any("phone_number", "mobile[phone_number]");
        if (phone == null) throw err(422, "param_missing", "phone_number is required");
        String reason = r.str("reason") == null ? "registration" : r.str("reason");
        if (!java.util.Arrays.asList(SMS_REASONS).contains(reason)) throw err(422, "reason_invalid");
        Account owner = st.accountByPhone(phone);
        if (reason.equals("reset_password") && owner == null) throw err(422, "phone_not_registered");
        if (!reason.equals("reset_password") && owner != null) throw err(422, "phone_taken");
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        st.smsCodes.put(phone + "|" + reason, code);
        st.lastSms.put(phone, code);
        // The code is only printed to standard output here and no text message is sent, whereas
        // the real passport server delivers it to the phone by SMS.
        System.out.println("[backend] SMS code for " + phone + " (" + reason + "): " + code);
        return new JsonObject();
    }

    static Object verifyCode(Req r) {
        Store st = st();
        String phone = r.need("phone_number");
        String code = r.need("code");
        String reason = r.str("reason") == null ? "registration" : r.str("reason");
        String key = phone + "|" + reason;
        boolean ok = code.equals(st.smsCodes.get(key));
        if (ok) {
            st.smsCodes.remove(key);
            st.verified.add(key);
        }
        return obj("verified", ok);
    }

    static Object validateUsername(Req r) {
        Account self = optional(r);
        String problem = accountUsernameProblem(r.str("username"), self == null ? null : self.id);
        return obj("validate", problem == null, "code", problem == null ? "ok" : problem);
    }

    static Object updateUser(Req r) {
        Account a = auth(r);
        String username = r.str("username");
        if (username != null) {
            String problem = accountUsernameProblem(username, a.id);
            if (problem != null) throw err(422, problem, "username: " + problem);
            a.username = username;
        }
        if (r.str("bio") != null) a.bio = r.str("bio");
        return st().session(a, null, r.token(), true);
    }

    /** PATCH P/user/set_avatar and A/hub/user/set_avatar: the account's avatar. */
    static Object setAccountAvatar(Req r) {
        Account a = auth(r);
        Http.Part p = r.image("avatar");
        if (p == null) throw err(422, "param_missing", "avatar is required");
        a.avatar = st().storeUpload(p, ".jpg");
        return obj("url", a.avatar);
    }

    static Object resetPassword(Req r) {
        String phone = r.any("phone_number", "mobile[phone_number]");
        if (phone == null) throw err(422, "param_missing", "phone_number is required");
        String pw = r.any("new_password", "password");
        String pp = passwordProblem(pw);
        if (pp != null) throw err(422, pp);
        Account a = st().accountByPhone(phone);
        if (a == null) throw err(422, "phone_not_registered");
        consumeVerified(phone, "reset_password");
        a.password = pw;
        return new JsonObject();
    }

    static Object logout(Req r) {
        String token = r.token();
        if (token != null) st().tokens.remove(token);
        return new JsonObject();
    }
}
