/*
 * Holds a built OkHttp Request together with its tag; sync runs the request blocking on the shared
 * client from OkHttpUtils.
 */
package com.calmevel.morespace.network.koalahttp;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * http请求
 */
public final  class KoalaHttpTask {
    private Object tag;
    private Request request;
    KoalaHttpTask(Request request) {
        this.tag = request.tag();
        this.request = request;
    }

    public Object getTag()
    {
        return this.tag;
    }

    Response sync() throws IOException {
        return OkHttpUtils.getInstance().getHttpClient().newCall(request).execute();
    }


}
