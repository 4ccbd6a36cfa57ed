/*
 * Common base of every response type here, holding a BaseRequest reference, a KoalaError, the
 * Headers and an int status code. All four fields are transient, so Java serialization skips them.
 */
package com.calmevel.morespace.network.response;

import okhttp3.Headers;

import com.calmevel.morespace.network.koalahttp.KoalaError;
import com.calmevel.morespace.network.request.BaseRequest;

import java.io.Serializable;

public class BaseResponse implements Serializable {

    public transient BaseRequest baseRequest;

    public transient KoalaError respError;

    public transient Headers headers;

    public transient int respCode;

    /**
     * Starts respError as an empty KoalaError, so it is non-null from construction.
     */
    public BaseResponse() {
        respError = new KoalaError();
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onResponseFinish() {
    }
}
