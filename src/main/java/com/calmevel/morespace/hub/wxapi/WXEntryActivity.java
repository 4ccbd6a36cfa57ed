/*
 * Receives the callbacks that the WeChat SDK sends back to the app. On creation the activity reads
 * the app id and secret from manifest meta-data, registers the shared API object and hands its
 * intent to the SDK, which calls onReq or onResp. A successful authorization response starts a
 * request that exchanges the code for an access token. If a user token is stored, the tokens are
 * posted as a WechatLoginEvent; otherwise a second request fetches the WeChat profile and posts a
 * ThirdPartyLoginInfo. Any other response is treated as a share result and shown as a toast, and
 * every callback ends by finishing the activity.
 */
package com.calmevel.morespace.hub.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.WXAccessTokenRequest;
import com.calmevel.morespace.network.request.WXUerInfoRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.WXAccessTokenResponse;
import com.calmevel.morespace.network.response.WXUserInfoResponse;
import com.calmevel.morespace.ui.function.login.WechatLoginEvent;
import com.calmevel.morespace.ui.function.login.ThirdPartyLoginInfo;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private String appId;
    private String appSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Both values are manifest meta-data strings, and the package info is looked up once
            // per key; if the lookup throws, the fields stay null and execution continues.
            appId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_app_id");
            appSecret = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_secret");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Registration with the read app id comes before the intent is dispatched, and
        // handleIntent reports back through onReq or onResp on this activity.
        MainApplication.getInstance().getWxApi().registerApp(appId);
        MainApplication.getInstance().getWxApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the newest delivery when this
        // activity instance is reused.
        setIntent(intent);
        MainApplication.getInstance().getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests that start in WeChat are not handled; the activity simply closes.
        finish();
    }

    /**
     * 微信回调处理,关闭自己的Activity
     *
     * @param baseResp 微信回调信息
     */
    @Override
    public void onResp(BaseResp baseResp) {
        // Only authorization responses carry a login code; every other response type falls to the
        // share branch below.
        if (baseResp instanceof SendAuth.Resp) {
            //第三方登陆回调处理
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                WXAccessTokenRequest request = new WXAccessTokenRequest();
                // Standard OAuth code exchange: the app credentials, the one-time code returned by
                // WeChat, and grant_type authorization_code.
                request.addParams("appid", appId)
                        .addParams("secret", appSecret)
                        .addParams("code", ((SendAuth.Resp) baseResp).code)
                        .addParams("grant_type", "authorization_code");

                RequestLogic task = new RequestLogic.Builder().setTaskId("wechat_login")
                        .setRequest(request)
                        .setListener(new KoalaTaskListener<WXAccessTokenResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                            protected void handleTokenResponse(final WXAccessTokenResponse tokenResponse) {
                                // When a stored token is present, the profile fetch is skipped and
                                // only the access token, refresh token and unionid are posted.
                                if (UserPreferences.getInstance().getToken() != null) {
                                    EventBus.getInstance().post(new WechatLoginEvent(tokenResponse.access_token, tokenResponse.refresh_token, tokenResponse.unionid));
                                } else {
                                    // The access token and openid from the first response are used
                                    // to look up the user's WeChat profile.
                                    WXUerInfoRequest request = new WXUerInfoRequest();
                                    request.addParams("access_token", tokenResponse.access_token)
                                            .addParams("openid", tokenResponse.openid);
                                    new RequestLogic.Builder().setTaskId("wechat_userinfo")
                                            .setRequest(request)
                                            .setListener(new KoalaTaskListener<WXUserInfoResponse>() {
                                                protected void handleUserInfoResponse(WXUserInfoResponse response) {
                                                    // The leading 1 is passed through as given, and the
                                                    // nickname and head image URL from the profile are
                                                    // added to the tokens from the first response.
                                                    EventBus.getInstance().post(new ThirdPartyLoginInfo(1, tokenResponse.access_token, tokenResponse.refresh_token,
                                                            tokenResponse.unionid, response.nickname, response.headimgurl));
                                                }
                                                @Override
                                                protected void onResponse(WXUserInfoResponse response) {
                                                    handleUserInfoResponse((WXUserInfoResponse) response);
                                                }
                                            })
                                            .build()
                                            .execute();
                                }
                            }
                            @Override
                            protected void onResponse(WXAccessTokenResponse response) {
                                handleTokenResponse((WXAccessTokenResponse) response);
                            }
                        })
                        .build();
                task.execute();
            }
        } else {
            // Share results map to toasts; an explicit auth denial and any unrecognised code both
            // show the failure message.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK://分享成功
                    ToastUtil.showResToast(R.string.share_success);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL://取消
                    ToastUtil.showResToast(R.string.share_cancel);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED://拒绝
                    ToastUtil.showResToast(R.string.share_fail);
                    break;
                default:
                    ToastUtil.showResToast(R.string.share_fail);
                    break;
            }
        }
        // Every branch reaches this line, so the activity closes after each response, including
        // ignored ones.
        finish();
    }

}
