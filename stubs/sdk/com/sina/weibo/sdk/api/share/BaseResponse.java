// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): base of the responses Weibo sends back.
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

/**
 * errCode: 0 sent (ERR_OK), 1 cancelled (ERR_CANCEL), 2 failed (ERR_FAIL).
 */
public abstract class BaseResponse {

    public int errCode;
    public String errMsg;
    public String transaction;

    public void toBundle(Bundle bundle) {
        bundle.putInt("_weibo_resp_errcode", errCode);
        bundle.putString("_weibo_resp_errstr", errMsg);
        bundle.putString("_weibo_transaction", transaction);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("_weibo_resp_errcode");
        errMsg = bundle.getString("_weibo_resp_errstr");
        transaction = bundle.getString("_weibo_transaction");
    }
}
