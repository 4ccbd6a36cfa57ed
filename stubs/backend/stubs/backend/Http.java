// Stand-in for the app's backend (passport, admin, hub, Faye servers), not the real service: HTTP helpers.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Request parsing (query, x-www-form-urlencoded and multipart/form-data bodies on any method),
 * JSON building, error type, paging and a small path router.
 */
public final class Http {
    private Http() {
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A failed request: answered as {"error":{"code":..,"message":..}} with the status. */
    public static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;
        public final String code;

        public ApiError(int status, String code, String message) {
            super(message == null ? code : message);
            this.status = status;
            this.code = code;
        }
    }

    public static ApiError err(int status, String code) {
        return new ApiError(status, code, code);
    }

    public static ApiError err(int status, String code, String message) {
        return new ApiError(status, code, message);
    }

    /** A non-JSON answer (web pages, files, OSS objects). */
    public static final class Raw {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? new byte[0] : body;
        }

        public Raw header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    /** One uploaded file part. */
    public static final class Part {
        public String name;
        public String filename;
        public String contentType;
        public byte[] data;
    }

    /** A parsed request. Params from the query and the body are merged (body wins). */
    public static final class Req {
        public String method;
        public String host;
        public URI uri;
        public List<String> segments = new ArrayList<>();
        public Map<String, String> vars = new LinkedHashMap<>();
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, Part> files = new LinkedHashMap<>();
        public Headers headers;
        public byte[] body = new byte[0];
        /** Set by the area that serves it (hub: the space identifier of the URL). */
        public String identifier;

        /** The param, or null when missing or empty: both mean "not given". */
        public String str(String key) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        /** First given of several keys (e.g. "mobile[phone_number]" then the flat legacy key). */
        public String any(String... keys) {
            for (String k : keys) {
                String v = str(k);
                if (v != null) {
                    return v;
                }
            }
            return null;
        }

        public String need(String key) {
            String v = str(key);
            if (v == null) {
                throw err(422, "param_missing", key + " is required");
            }
            return v;
        }

        public int integer(String key, int def) {
            String v = str(key);
            if (v == null) {
                return def;
            }
            try {
                return (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw err(422, "param_invalid", key + " must be a number");
            }
        }

        public boolean bool(String key) {
            String v = str(key);
            return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
        }

        public String var(String name) {
            return vars.get(name);
        }

        public String header(String name) {
            return headers == null ? null : headers.getFirst(name);
        }

        /** The token of "Authorization: token X" (also "Token token=X" or a bare value). */
        public String token() {
            String a = header("Authorization");
            if (a == null || a.trim().isEmpty()) {
                return null;
            }
            a = a.trim();
            if (a.regionMatches(true, 0, "token ", 0, 6)) {
                a = a.substring(6).trim();
            } else if (a.regionMatches(true, 0, "bearer ", 0, 7)) {
                a = a.substring(7).trim();
            }
            if (a.startsWith("token=")) {
                a = a.substring(6).replace("\"", "");
            }
            return a.isEmpty() ? null : a;
        }

        /** An image sent as Base64 text fields "key[file]" + "key[filename]", or a file part "key". */
        public Part image(String key) {
            String b64 = str(key + "[file]");
            if (b64 != null) {
                Part p = new Part();
                p.name = key;
                p.filename = str(key + "[filename]");
                p.data = Base64.getMimeDecoder().decode(b64.replaceAll("\\s", ""));
                p.contentType = guessType(p.filename);
                return p;
            }
            return files.get(key);
        }
    }

    public static String guessType(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    /** Reads method, target (origin- or absolute-form), headers, query and body. */
    public static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.uri = ex.getRequestURI();
        r.headers = ex.getRequestHeaders();
        String host = r.uri.getHost();
        if (host == null) {
            host = r.headers.getFirst("Host");
        }
        if (host != null) {
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(']') < colon) {
                host = host.substring(0, colon);
            }
        }
        r.host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        String rawPath = r.uri.getRawPath() == null ? "/" : r.uri.getRawPath();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                String d = pctDecode(s).trim();
                if (!d.isEmpty()) {
                    r.segments.add(d);
                }
            }
        }
        formDecode(r.uri.getRawQuery(), r.params);
        r.body = readAll(ex.getRequestBody());
        String ct = r.headers.getFirst("Content-Type");
        if (ct != null && r.body.length > 0) {
            String lower = ct.toLowerCase(Locale.ROOT);
            if (lower.startsWith("multipart/")) {
                parseMultipart(r, ct);
            } else if (lower.startsWith("application/x-www-form-urlencoded")) {
                formDecode(new String(r.body, StandardCharsets.UTF_8), r.params);
            }
        }
        return r;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String pctDecode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void formDecode(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    static void parseMultipart(Req r, String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] b = r.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') {
                break;
            }
            start = skipCrlf(b, start);
            int next = indexOf(b, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && b[end - 2] == '\r' && b[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && b[end - 1] == '\n') {
                end -= 1;
            }
            int headerEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int bodyStart;
            if (headerEnd < 0 || headerEnd > end) {
                headerEnd = indexOf(b, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                bodyStart = headerEnd + 2;
            } else {
                bodyStart = headerEnd + 4;
            }
            if (headerEnd >= 0 && headerEnd <= end) {
                String head = new String(b, start, headerEnd - start, StandardCharsets.UTF_8);
                String name = null;
                String filename = null;
                String type = null;
                for (String line : head.split("\r?\n")) {
                    String l = line.toLowerCase(Locale.ROOT);
                    if (l.startsWith("content-disposition:")) {
                        name = dispositionValue(line, "name");
                        filename = dispositionValue(line, "filename");
                    } else if (l.startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                byte[] data = java.util.Arrays.copyOfRange(b, Math.min(bodyStart, end), end);
                if (name != null) {
                    if (filename != null) {
                        Part part = new Part();
                        part.name = name;
                        part.filename = filename;
                        part.contentType = type;
                        part.data = data;
                        r.files.put(name, part);
                    } else {
                        r.params.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    static String dispositionValue(String line, String key) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) {
                String v = p.substring(key.length() + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    static int skipCrlf(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body,
                            Map<String, String> headers) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                ex.getResponseHeaders().set(e.getKey(), e.getValue());
            }
        }
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        }
        ex.close();
    }

    public static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8",
                GSON.toJson(json).getBytes(StandardCharsets.UTF_8), null);
    }

    public static JsonObject errorBody(String code, String message) {
        return obj("error", obj("code", code, "message", message));
    }

    // ---- JSON building ----

    /** {"k1": v1, "k2": v2, ...}; values are converted by {@link #json}. */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], json(kv[i + 1]));
        }
        return o;
    }

    public static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object o : (Collection<?>) v) {
                a.add(json(o));
            }
            return a;
        }
        return GSON.toJsonTree(v);
    }

    /** Page paging (§1.6): page (1-based) + per_page, meta {more, remaining}. */
    public static <T> List<T> page(List<T> all, Req r, int defPer, JsonObject[] metaOut) {
        int page = Math.max(1, r.integer("page", 1));
        int per = Math.max(1, r.integer("per_page", defPer));
        int from = Math.min(all.size(), (page - 1) * per);
        int to = Math.min(all.size(), from + per);
        metaOut[0] = obj("more", to < all.size(), "remaining", String.valueOf(all.size() - to));
        return new ArrayList<>(all.subList(from, to));
    }

    /** Cursor paging by id (§1.6): the items after the one with id "after". */
    public static <T> List<T> after(List<T> all, String afterId, java.util.function.Function<T, String> id,
                                    int count, JsonObject[] metaOut) {
        int from = 0;
        if (afterId != null) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (afterId.equals(id.apply(all.get(i)))) {
                    from = i + 1;
                    break;
                }
            }
        }
        int to = Math.min(all.size(), from + Math.max(1, count));
        metaOut[0] = obj("more", to < all.size(), "remaining", String.valueOf(all.size() - to));
        return new ArrayList<>(all.subList(from, to));
    }

    // ---- routing ----

    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Routes "METHOD a/{x}/b" patterns over the segments left after an area's prefix. */
    public static final class Router {
        private final List<Object[]> routes = new ArrayList<>();

        public Router on(String method, String pattern, Handler h) {
            String[] parts = pattern.isEmpty() ? new String[0] : pattern.split("/");
            routes.add(new Object[]{method, parts, h});
            return this;
        }

        /** Returns the handler's result; 404 for an unknown path, 405 for a wrong method. */
        public Object route(Req r, List<String> segs) throws Exception {
            boolean pathMatched = false;
            for (Object[] route : routes) {
                String[] parts = (String[]) route[1];
                if (parts.length != segs.size()) {
                    continue;
                }
                Map<String, String> vars = new LinkedHashMap<>();
                boolean ok = true;
                for (int i = 0; i < parts.length && ok; i++) {
                    if (parts[i].startsWith("{")) {
                        vars.put(parts[i].substring(1, parts[i].length() - 1), segs.get(i));
                    } else {
                        ok = parts[i].equals(segs.get(i));
                    }
                }
                if (!ok) {
                    continue;
                }
                pathMatched = true;
                if (route[0].equals(r.method)) {
                    r.vars = vars;
                    return ((Handler) route[2]).handle(r);
                }
            }
            if (pathMatched) {
                throw err(405, "method_not_allowed");
            }
            throw err(404, "not_found");
        }
    }
}
