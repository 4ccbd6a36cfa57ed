// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): the IWXAPI, talking to the WeChat app stand-in.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.standin.WeChatApp;

/**
 * The IWXAPI WXAPIFactory hands out. WeChat itself cannot be had, so sendReq passes the request to
 * the WeChat app stand-in (standin.WeChatApp) in place of starting WeChat; WeChatApp answers the
 * way WeChat does, by starting the app's WXEntryActivity with the response in the Intent extras,
 * which handleIntent reads here.
 */
class WXApiStandIn implements IWXAPI {

    private final Context context;
    private String appId;

    WXApiStandIn(Context context, String appId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        if (appId != null)
            this.appId = appId;
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null)
            return false;
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("_wxapi_command_type"))
            return false;
        switch (extras.getInt("_wxapi_command_type")) {
            case SendAuth.COMMAND_SENDAUTH:
                handler.onResp(new SendAuth.Resp(extras));
                return true;
            case SendMessageToWX.COMMAND_SENDMESSAGE_TO_WX:
                handler.onResp(new SendMessageToWX.Resp(extras));
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req == null || !req.checkArgs())
            return false;
        WeChatApp.receive(context, appId, req);
        return true;
    }
}
