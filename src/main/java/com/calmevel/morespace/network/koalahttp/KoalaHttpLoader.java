/*
 * Turns a BaseRequest into an OkHttp Request and runs it synchronously on the caller's thread.
 * parse sets the cache header and copies the custom headers. It then encodes parameters as a query
 * string for GET, or as a multipart form body for POST, PATCH and DELETE. Finally it tags the
 * request and wraps it in a KoalaHttpTask, whose sync executes it with the shared client.
 */
package com.calmevel.morespace.network.koalahttp;

import android.text.TextUtils;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import com.calmevel.morespace.network.request.BaseRequest;
import com.calmevel.morespace.util.Md5Util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 解析 网络请求
 */
public final class KoalaHttpLoader {


    private KoalaHttpLoader() {

    }

    /**
     * Double-checked creation on the volatile loader field declared at the end of the class.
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
     * Blocks until the response arrives, lets IOException reach the caller and leaves the returned
     * Response for the caller to read.
     */
    Response syncTask(BaseRequest request) throws IOException {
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
        Request.Builder builder = new Request.Builder();
        // A maxStale of zero forbids cached answers. A positive value lets the cache serve a
        // response up to that many seconds stale; for example, 60 gives "max-stale=60".
        if (request.maxStale == 0)
            builder.addHeader("Cache-Control", "no-cache");
        else
            builder.addHeader("Cache-Control", "max-stale=" + request.maxStale);
        // Custom headers are added after Cache-Control, so a custom Cache-Control header adds a
        // second value rather than replacing the first.
        if (headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()
                    ) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        if (request.method == KoalaRequestType.GET) {
            if (params.size() > 0) {
                // Example: params {page=2} turn "/items" into "/items?page=2". Because url changes
                // here, the MD5 tag below covers the query too.
                url = url + "?" + KoalaHttpUtils.getNameValuePair(params);
            }

        } else if (request.method == KoalaRequestType.POST) {
            // With nothing to send, an empty form body is still set, since OkHttp requires a body
            // for POST.
            if (params.size() == 0 && extras.size() == 0) {

                builder.post(new FormBody.Builder()
                        .build());
            } else {
                // Any parameter or file makes the body multipart/form-data, even when it holds
                // only plain text fields.
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                for (Map.Entry<String, String> entry : params.entrySet()
                        ) {
                    // Entries with a null key or value are dropped.
                    if (entry.getKey() != null && entry.getValue() != null)
                        multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                }

                for (BaseRequest.Request entry : extras
                        ) {
                    // Each extra becomes a file part with its own field name, filename and body.
                    multipartBuilder.addFormDataPart(entry.key, entry.filename, entry.body);
                }
                builder.post(multipartBuilder.build());
            }


        } else if (request.method == KoalaRequestType.PATCH) {
            // PATCH follows the same body rules as POST.
            if (params.size() == 0 && extras.size() == 0) {

                builder.patch(new FormBody.Builder()
                        .build());
            } else {
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                for (Map.Entry<String, String> entry : params.entrySet()
                        ) {
                    if (entry.getKey() != null && entry.getValue() != null)
                        multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                }

                for (BaseRequest.Request entry : extras
                        ) {
                    multipartBuilder.addFormDataPart(entry.key, entry.filename, entry.body);
                }
                builder.patch(multipartBuilder.build());
            }


        } else if (request.method == KoalaRequestType.DELETE) {
            if (params.size() == 0 && extras.size() == 0) {

                // With no data, DELETE goes out without a body.
                builder.delete();
            } else {
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                for (Map.Entry<String, String> entry : params.entrySet()
                        ) {
                    if (entry.getKey() != null && entry.getValue() != null)
                        multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                }

                for (BaseRequest.Request entry : extras
                        ) {
                    multipartBuilder.addFormDataPart(entry.key, entry.filename, entry.body);
                }
                builder.delete(multipartBuilder.build());
            }
        }

        // the tag overload takes an Object, the url overload a String
        if (TextUtils.isEmpty(request.tag)) {
            // Without an explicit tag, the MD5 of the final url, query included, becomes the tag,
            // so identical GETs share a tag.
            builder.tag((Object) Md5Util.md5(url));
        } else {
            builder.tag((Object) request.tag);
        }

        // For SET or UPDATE no branch matched, so the builder keeps its default GET and the params
        // are not added.
        builder.url(url);
      
        Request requestBuilder = builder.build();
        // The task copies this tag out so that it can be read through getTag.
        return new KoalaHttpTask(requestBuilder);
    }

    private static volatile KoalaHttpLoader loader = null;





}
