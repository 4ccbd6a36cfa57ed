// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): single sign-on through the Weibo app.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.standin.WeiboApp;

/**
 * Signs in through the Weibo app: authorize starts the Weibo app's SSO screen for a result
 * (request code REQUEST_CODE_SSO_AUTH); the activity passes that result to authorizeCallBack from
 * its onActivityResult, which reports it to the listener. The Weibo app cannot be had; its
 * stand-in (standin.WeiboApp) builds the results it returns.
 */
public class SsoHandler {

    public static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity activity;
    private final AuthInfo authInfo;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        Intent intent = new Intent();
        intent.setClassName(WeiboApp.PACKAGE, WeiboApp.SSO_ACTIVITY);
        intent.putExtra("appKey", authInfo.getAppKey());
        intent.putExtra("redirectUri", authInfo.getRedirectUrl());
        intent.putExtra("scope", authInfo.getScope());
        intent.putExtra("packagename", authInfo.getPackageName());
        activity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null)
            return;
        if (resultCode == Activity.RESULT_OK) {
            String error = data == null ? null : data.getStringExtra("error");
            if (error == null) {
                Bundle values = data == null ? null : data.getExtras();
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                if (token != null && token.isSessionValid()) {
                    listener.onComplete(values);
                } else {
                    listener.onWeiboException(new WeiboException("Failed to receive access token by SSO"));
                }
            } else if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
                listener.onCancel();
            } else {
                listener.onWeiboException(new WeiboException(error));
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (data != null && data.getStringExtra("error") != null) {
                listener.onWeiboException(new WeiboException(data.getStringExtra("error")));
            } else {
                listener.onCancel();
            }
        }
    }
}
