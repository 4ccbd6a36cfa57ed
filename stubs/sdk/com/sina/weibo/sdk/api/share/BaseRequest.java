// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): base of the requests an app sends to Weibo.
package com.sina.weibo.sdk.api.share;

/**
 * transaction identifies the request; Weibo's response carries it back.
 */
public abstract class BaseRequest {

    public String transaction;
}
