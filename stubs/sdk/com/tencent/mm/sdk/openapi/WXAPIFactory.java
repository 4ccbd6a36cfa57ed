// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): creates the IWXAPI.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Creates the app's handle on WeChat for the given WeChat app id.
 */
public class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiStandIn(context, appId);
    }
}
