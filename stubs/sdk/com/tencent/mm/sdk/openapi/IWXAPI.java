// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Created by WXAPIFactory. sendReq hands a request to WeChat; handleIntent reads WeChat's answer
 * from the Intent that started the app's WXEntryActivity and calls the handler back.
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /**
     * False when the request was not handed to WeChat (for example, checkArgs failed).
     */
    boolean sendReq(BaseReq req);
}
