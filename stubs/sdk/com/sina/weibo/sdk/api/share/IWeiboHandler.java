// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): callbacks for what Weibo sends back.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    /**
     * Implemented by the activity that receives Weibo's share results; called from
     * IWeiboShareAPI.handleWeiboResponse.
     */
    interface Response {
        void onResponse(BaseResponse baseResponse);
    }
}
