// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): creates the IWeiboShareAPI.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new WeiboShareApiStandIn(context, appKey);
    }
}
