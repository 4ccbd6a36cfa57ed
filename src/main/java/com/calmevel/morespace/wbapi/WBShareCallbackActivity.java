/*
 * Receives the result of a Weibo share, shows a toast for it, and closes. Both a fresh launch and
 * a new intent hand the intent to the app's shared Weibo API, which reports back through
 * onResponse.
 */
package com.calmevel.morespace.wbapi;

import android.content.Intent;
import android.os.Bundle;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.ToastUtil;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

public class WBShareCallbackActivity extends BaseActivity implements IWeiboHandler.Response {


    @Override
    public void onResponse(BaseResponse baseResponse) {
        if(baseResponse!= null){
            // Codes 0, 1 and 2 show success, cancel and failure toasts, while any other code or a
            // null response shows nothing.
            switch (baseResponse.errCode) {
                case 0:
                    ToastUtil.showResToast(R.string.share_success);
                    break;
                case 1:
                    ToastUtil.showResToast(R.string.share_cancel);
                    break;
                case 2:
                    ToastUtil.showResToast(R.string.share_fail);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity finishes right after handing off the intent, so it never stays on screen.
        MainApplication.getInstance().getWeiboApi().handleWeiboResponse(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MainApplication.getInstance().getWeiboApi().handleWeiboResponse(intent, this);
        finish();
    }

}
