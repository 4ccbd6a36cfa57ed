package com.calmevel.morespace.network.koalahttp;

import android.text.TextUtils;

import b.ab;
import b.p;
import b.v;
import b.z;

import com.calmevel.morespace.network.request.BaseRequest;
import com.calmevel.morespace.util.Md5Util;

import java.util.List;
import java.util.Map;

/**
 * 解析 网络请求
 */
public final class KoalaHttpLoader {


    private KoalaHttpLoader() {

    }

    /**
     * Shared loader created on first use.
     */
    static KoalaHttpLoader getInstance() {
        if (loader == null)
            synchronized (KoalaHttpLoader.class) {
                if (loader == null) {
                    loader = new KoalaHttpLoader();
                }
            }
        return loader;
    }

    /**
     * Returns null only if parse gives no task, and parse always builds one.
     */
    ab syncTask(BaseRequest request) {
        KoalaHttpTask task = parse(request.url, request);
        if (task != null) {
            return task.sync();
        }
        return null;
    }

    private KoalaHttpTask parse(String url, BaseRequest request) {
        Map<String, String> params = request.getParams();
        Map<String, String> headers = request.getHeaders();
        List<BaseRequest.Request> extras = request.getExtras();
        z.a_2 builder = new z.a_2();
        // maxStale 0 disables caching. Otherwise, for example, 60 sends "max-stale=60".
        if (request.maxStale == 0)
            builder.b("Cache-Control", "no-cache");
        else
            builder.b("Cache-Control", "max-stale=" + request.maxStale);
        if (headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()
                    ) {
                builder.b(entry.getKey(), entry.getValue());
            }
        }

        // GET puts params in the query string: {a:"x y"} gives url + "?a=x+y". SET and UPDATE
        // match no branch and get no body.
        if (request.method == KoalaRequestType.GET) {
            if (params.size() > 0) {
                url = url + "?" + KoalaHttpUtils.getNameValuePair(params);
            }

        } else if (request.method == KoalaRequestType.POST) {
            // With no params and no extras, POST and PATCH send an empty form body. Otherwise they
            // send multipart with params as fields and extras as file parts.
            if (params.size() == 0 && extras.size() == 0) {

                builder.a(new p.a_2()
                        .a());
            } else {
                v.a_2 multipartBuilder = new v.a_2();
                multipartBuilder.a(v.e);
                for (Map.Entry<String, String> entry : params.entrySet()
                        ) {
                    // Entries with a null key or value are dropped, not sent.
                    if (entry.getKey() != null && entry.getValue() != null)
                        multipartBuilder.a(entry.getKey(), entry.getValue());
                }

                for (BaseRequest.Request entry : extras
                        ) {
                    multipartBuilder.a(entry.key, entry.filename, entry.body);
                }
                builder.a(multipartBuilder.a());
            }


        } else if (request.method == KoalaRequestType.PATCH) {
            if (params.size() == 0 && extras.size() == 0) {

                builder.c(new p.a_2()
                        .a());
            } else {
                v.a_2 multipartBuilder = new v.a_2();
                multipartBuilder.a(v.e);
                for (Map.Entry<String, String> entry : params.entrySet()
                        ) {
                    if (entry.getKey() != null && entry.getValue() != null)
                        multipartBuilder.a(entry.getKey(), entry.getValue());
                }

                for (BaseRequest.Request entry : extras
                        ) {
                    multipartBuilder.a(entry.key, entry.filename, entry.body);
                }
                builder.c(multipartBuilder.a());
            }


        } else if (request.method == KoalaRequestType.DELETE) {
            if (params.size() == 0 && extras.size() == 0) {

                builder.c();
            } else {
                v.a_2 multipartBuilder = new v.a_2();
                multipartBuilder.a(v.e);
                for (Map.Entry<String, String> entry : params.entrySet()
                        ) {
                    if (entry.getKey() != null && entry.getValue() != null)
                        multipartBuilder.a(entry.getKey(), entry.getValue());
                }

                for (BaseRequest.Request entry : extras
                        ) {
                    multipartBuilder.a(entry.key, entry.filename, entry.body);
                }
                builder.b(multipartBuilder.a());
            }
        }

        // the tag overload takes an Object, the url overload a String
        if (TextUtils.isEmpty(request.tag)) {
            builder.a((Object) Md5Util.md5(url));
        } else {
            builder.a((Object) request.tag);
        }

        // Set after the branches because GET has already appended the query.
        builder.a(url);
      
        z requestBuilder = builder.d();
        return new KoalaHttpTask(requestBuilder);
    }

    private static KoalaHttpLoader loader = null;





}
