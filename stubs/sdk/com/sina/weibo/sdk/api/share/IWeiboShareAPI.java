// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): the app's handle for sharing to Weibo.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Created by WeiboShareSDK. sendRequest hands a post to Weibo; handleWeiboResponse reads Weibo's
 * answer from the Intent it sent back and calls the handler.
 */
public interface IWeiboShareAPI {

    boolean registerApp();

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

    boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
                        WeiboAuthListener authListener);
}
