// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): an error reported by Weibo.
package com.sina.weibo.sdk.exception;

/**
 * A failed Weibo authorization or request; getMessage() holds Weibo's error.
 */
public class WeiboException extends RuntimeException {

    public WeiboException() {
    }

    public WeiboException(String message) {
        super(message);
    }
}
