// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): the IWeiboShareAPI, talking to the Weibo app stand-in.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.standin.WeiboApp;

/**
 * The IWeiboShareAPI WeiboShareSDK hands out. sendRequest gives the post to the Weibo app
 * stand-in (standin.WeiboApp) and starts Weibo's share screen; the answer comes back as an Intent
 * (WeiboApp.shareResult) that handleWeiboResponse reads.
 */
class WeiboShareApiStandIn implements IWeiboShareAPI {

    private final Context context;
    private final String appKey;

    WeiboShareApiStandIn(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    @Override
    public boolean registerApp() {
        return true;
    }

    @Override
    public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
        if (intent == null || handler == null)
            return false;
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("_weibo_resp_errcode"))
            return false;
        handler.onResponse(new SendMessageToWeiboResponse(extras));
        return true;
    }

    @Override
    public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
                               WeiboAuthListener authListener) {
        if (activity == null || request == null)
            return false;
        WeiboApp.receiveShare(activity, appKey, request);
        Intent intent = new Intent(WeiboApp.ACTION_WEIBO_ACTIVITY);
        intent.setPackage(WeiboApp.PACKAGE);
        intent.putExtra("_weibo_appKey", appKey);
        intent.putExtra("_weibo_transaction", request.transaction);
        activity.startActivity(intent);
        return true;
    }
}
