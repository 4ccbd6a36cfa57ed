// Stand-in for the app's backend (passport, admin, hub, Faye servers), not the real service: outside hosts (OSS, WeChat, Weibo).
package stubs.backend;

import static stubs.backend.Http.obj;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.Executor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.backend.Http.Raw;
import stubs.backend.Http.Req;
import stubs.backend.Store.StoredFile;

/**
 * The outside services the app talks to itself, reached as HTTP proxy requests, by path, or
 * (WeChat, Weibo) over https ({@link #startTls}): Aliyun OSS objects (PUT stores, GET/HEAD returns, DELETE removes; signatures are not checked,
 * the x-oss-process query is ignored) and the WeChat / Weibo web APIs of API.md §2.2.4. A WeChat
 * auth code or Weibo uid seen for the first time becomes a new stand-in identity.
 */
public final class Outside {

    final Http.Router external = new Http.Router()
            .on("GET", "sns/oauth2/access_token", Outside::wechatToken)
            .on("GET", "sns/userinfo", Outside::wechatUser)
            .on("GET", "2/users/show.json", Outside::weiboUser);

    static Store st() {
        return Backend.store();
    }

    static boolean isOssHost(String host) {
        return host.endsWith(".aliyuncs.com");
    }

    /**
     * The app calls the WeChat and Weibo web APIs at their fixed https URLs (port 443). In the
     * tests the JVM resolves api.weixin.qq.com and api.weibo.com to this machine
     * ({@code -Djdk.net.hosts.file=stubs/backend/tls/hosts}) and trusts this listener's self-signed
     * certificate ({@code -Djavax.net.ssl.trustStore=stubs/backend/tls/standin.p12}, password
     * "standin"; made with {@code keytool -genkeypair -keyalg RSA -validity 36500 -storetype PKCS12
     * -ext SAN=dns:api.weixin.qq.com,dns:api.weibo.com}), so the app's own requests land here,
     * served by the same handler as the plain listener (the Host header tells the services apart).
     */
    static HttpsServer startTls(String keyStoreFile, Executor executor) throws IOException {
        char[] password = "standin".toCharArray();
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            // builds the JDK's TLS tables now: under Robolectric, Conscrypt later heads the
            // security providers, and the JDK's tables cannot be built from its EC parameters
            tls.createSSLEngine();
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.getInteger("backend.tlsPort", 443)), 64);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(executor);
            server.createContext("/", Backend::handle);
            server.start();
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // ---- OSS ----

    static Raw oss(Req r) {
        Store st = st();
        String rawPath = r.uri.getRawPath() == null ? "/" : r.uri.getRawPath();
        String path = Http.pctDecode(rawPath.startsWith("/") ? rawPath.substring(1) : rawPath);
        String bucket;
        String key;
        if (r.host.startsWith("oss-")) {
            int slash = path.indexOf('/');
            bucket = slash < 0 ? path : path.substring(0, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        } else {
            int dot = r.host.indexOf(".oss-");
            bucket = dot < 0 ? r.host : r.host.substring(0, dot);
            key = path;
        }
        if (bucket.isEmpty() || key.isEmpty()) {
            return ossError(400, "InvalidArgument", "bucket and object key are required", r.host);
        }
        String id = bucket + "/" + key;
        switch (r.method) {
            case "PUT": {
                String type = r.header("Content-Type");
                StoredFile f = new StoredFile(type == null ? Http.guessType(key) : type, r.body);
                st.ossObjects.put(id, f);
                return withObjectHeaders(new Raw(200, null, new byte[0]), f);
            }
            case "GET":
            case "HEAD": {
                StoredFile f = st.ossObjects.get(id);
                if (f == null) return ossError(404, "NoSuchKey", "The specified key does not exist.", r.host);
                return withObjectHeaders(new Raw(200, f.contentType, f.data), f)
                        .header("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
                        .header("x-oss-object-type", "Normal");
            }
            case "DELETE":
                st.ossObjects.remove(id);
                return new Raw(204, null, new byte[0]).header("x-oss-request-id", Store.newUserId());
            default:
                return ossError(405, "MethodNotAllowed", "The specified method is not allowed.", r.host);
        }
    }

    static Raw withObjectHeaders(Raw raw, StoredFile f) {
        return raw.header("ETag", "\"" + md5Hex(f.data) + "\"")
                .header("x-oss-request-id", Store.newUserId())
                .header("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(f.data)));
    }

    static Raw ossError(int status, String code, String message, String host) {
        String requestId = Store.newUserId();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>" + host + "</HostId>\n</Error>\n";
        return new Raw(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8)).header("x-oss-request-id", requestId);
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format(Locale.ROOT, "%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-64/ECMA-182 as OSS reports it (reflected, init and xor-out all ones). */
    static long crc64(byte[] data) {
        long crc = -1L;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
        }
        return ~crc;
    }

    // ---- WeChat ----

    /** A new stand-in WeChat identity. */
    static JsonObject newWechatIdentity(String seed, String unionid, String nickname) {
        String id = unionid != null ? unionid : md5Hex(("wechat:" + seed).getBytes(StandardCharsets.UTF_8)).toLowerCase(Locale.ROOT);
        return obj("openid", "o" + id.substring(0, Math.min(27, id.length())), "unionid", id,
                "nickname", nickname != null ? nickname : "wx_" + id.substring(0, 6), "sex", "1", "language", "zh_CN",
                "province", "", "city", "", "country", "CN", "headimgurl", st().defaultImage("avatar"),
                "privilege", new java.util.ArrayList<String>());
    }

    static Object wechatToken(Req r) {
        Store st = st();
        String code = r.str("code");
        if (code == null) return obj("errcode", 41008, "errmsg", "missing code");
        JsonObject who = st.wechatByCode.computeIfAbsent(code, c -> newWechatIdentity(c, null, null));
        String token = Store.randomToken();
        st.wechatByToken.put(token, who);
        return obj("access_token", token, "expires_in", 7200, "refresh_token", Store.randomToken(),
                "openid", who.get("openid"), "scope", "snsapi_userinfo", "unionid", who.get("unionid"));
    }

    static Object wechatUser(Req r) {
        JsonObject who = st().wechatByToken.get(r.str("access_token"));
        if (who == null) return obj("errcode", 40001, "errmsg", "invalid credential, access_token is invalid or not latest");
        return who.deepCopy();
    }

    // ---- Weibo ----

    static JsonObject newWeiboIdentity(String uid, String screenName) {
        return obj("id", uid, "idstr", uid, "screen_name", screenName != null ? screenName : "wb_" + uid,
                "avatar_large", st().defaultImage("avatar"));
    }

    static Object weiboUser(Req r) {
        String uid = r.str("uid");
        if (r.str("access_token") == null || uid == null) {
            String body = Http.GSON.toJson(obj("error", "auth faild", "error_code", 21301, "request", "/2/users/show.json"));
            return new Raw(400, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
        return st().weiboByUid.computeIfAbsent(uid, u -> newWeiboIdentity(u, null)).deepCopy();
    }
}
