// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): base of the requests an app sends to WeChat.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/**
 * A request from the app to WeChat. The SDK carries it between the two apps as Intent extras,
 * written by toBundle and read back by fromBundle.
 */
public abstract class BaseReq {

    public String transaction;
    public String openId;

    public abstract int getType();

    /**
     * False when the request lacks what WeChat needs; sendReq then refuses it.
     */
    public abstract boolean checkArgs();

    public void toBundle(Bundle bundle) {
        bundle.putInt("_wxapi_command_type", getType());
        bundle.putString("_wxapi_basereq_transaction", transaction);
        bundle.putString("_wxapi_basereq_openid", openId);
    }

    public void fromBundle(Bundle bundle) {
        transaction = bundle.getString("_wxapi_basereq_transaction");
        openId = bundle.getString("_wxapi_basereq_openid");
    }
}
