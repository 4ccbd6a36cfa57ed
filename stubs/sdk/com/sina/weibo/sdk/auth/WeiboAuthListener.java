// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): the outcome of a Weibo authorization.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * onComplete gets the authorization values (access_token, refresh_token, uid, userName,
 * expires_in) as a Bundle.
 */
public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
