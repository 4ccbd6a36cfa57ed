// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): Weibo's answer to a share request.
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

public class SendMessageToWeiboResponse extends BaseResponse {

    public SendMessageToWeiboResponse() {
    }

    public SendMessageToWeiboResponse(Bundle bundle) {
        fromBundle(bundle);
    }
}
