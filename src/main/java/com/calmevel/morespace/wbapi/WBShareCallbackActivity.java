package com.calmevel.morespace.wbapi;

import android.content.Intent;
import android.os.Bundle;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.ToastUtil;
import com.sina.weibo.sdk.a.a.c_2;
import com.sina.weibo.sdk.a.a.e;

public class WBShareCallbackActivity extends BaseActivity implements e.a_2 {


    @Override
    public void a(c_2 baseResponse) {
        if(baseResponse!= null){
            // Only codes 0, 1 and 2 show a toast; a null response or any other code shows nothing.
            switch (baseResponse.b) {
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
        MainApplication.getInstance().getWeiboApi().a(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is passed directly, since getIntent still returns the one the activity
        // started with.
        MainApplication.getInstance().getWeiboApi().a(intent, this);
        finish();
    }

}
