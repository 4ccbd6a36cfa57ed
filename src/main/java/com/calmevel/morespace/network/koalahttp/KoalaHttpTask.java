package com.calmevel.morespace.network.koalahttp;

import b.ab;
import b.z;

/**
 * http请求
 */
public final  class KoalaHttpTask {
    /**
     * The tag is taken from the request when the task is built.
     */
    private Object tag;
    private z request;
    KoalaHttpTask(z request) {
        this.tag = request.e();
        this.request = request;
    }

    public Object getTag()
    {
        return this.tag;
    }

    ab sync() {
        return BaseHttpClient.getHttpObject().getOkHttpClient().a(request).a();
    }


}
