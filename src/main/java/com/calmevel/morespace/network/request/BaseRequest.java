package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.koalahttp.KoalaRequestType;
import com.calmevel.morespace.network.response.model.Token;
import com.calmevel.morespace.util.UserPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * One HTTP request for KoalaHttpLoader: url, method, params (form fields, or the query string of
 * a GET, in insertion order), headers and multipart file parts. It is Serializable because a
 * request travels in Intent extras; the file parts are transient, so they neither travel nor show
 * up in the logged JSON. While a token is stored, every request carries
 * "Authorization: token <token>" unless the caller set that header itself.
 */
public class BaseRequest implements Serializable {

    public String url;
    public KoalaRequestType method;
    /**
     * Set from the task id by RequestLogic.Builder; an empty tag makes the loader use md5(url).
     */
    public String tag;
    /**
     * 0 sends "Cache-Control: no-cache", n sends "max-stale=n".
     */
    public int maxStale = 0;

    private Map<String, String> params = new LinkedHashMap<>();
    private Map<String, String> headers = new LinkedHashMap<>();
    private transient List<Request> extras = new ArrayList<>();

    public BaseRequest() {

    }

    public BaseRequest(String url, KoalaRequestType method) {
        this.url = url;
        this.method = method;
    }

    /**
     * A null value is left out, as a param not given (a GET could not encode it).
     */
    public BaseRequest addParams(String key, String value) {
        if (value != null)
            params.put(key, value);
        return this;
    }

    public void addHeaders(String key, String value) {
        headers.put(key, value);
    }

    public void addExtra(Request extra) {
        if (extras == null)
            extras = new ArrayList<>();
        extras.add(extra);
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * The caller's headers, plus the stored token as read at send time.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> all = new LinkedHashMap<>(headers);
        if (!all.containsKey("Authorization")) {
            Token token = UserPreferences.getInstance().getToken();
            if (token != null && token.token != null)
                all.put("Authorization", "token " + token.token);
        }
        return all;
    }

    public List<Request> getExtras() {
        if (extras == null)
            extras = new ArrayList<>();
        return extras;
    }

    /**
     * One multipart file part: form field name, file name and content.
     */
    public static class Request {
        public String key;
        public String filename;
        public RequestBody body;

        public Request(String key, String filename, RequestBody body) {
            this.key = key;
            this.filename = filename;
            this.body = body;
        }
    }
}
