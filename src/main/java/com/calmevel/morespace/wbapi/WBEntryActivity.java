/*
 * Runs Weibo single sign-on as a short-lived activity. onCreate reads the app credentials from
 * manifest metadata and starts the SDK's authorize flow. On success, it sends the returned token
 * to the server and posts the result on the event bus, as either a bind request or login info
 * depending on the intent flag. onActivityResult must pass the result to the SSO handler, or the
 * listener never fires.
 */
package com.calmevel.morespace.wbapi;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.WBAccessInfoRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.WBAccessInfoResponse;
import com.calmevel.morespace.ui.function.login.ThirdPartyLoginInfo;
import com.calmevel.morespace.ui.function.login.WeiboBindRequest;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.event.EventBus;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class WBEntryActivity extends BaseActivity {

	private com.sina.weibo.sdk.auth.AuthInfo weiboAuth;
	private com.sina.weibo.sdk.auth.sso.SsoHandler ssoHandler;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result to the handler is what triggers the listener set in onCreate, and the
        // activity then finishes whatever the outcome.
        if (ssoHandler != null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	    }
		finish();
    }

	private String appId, redirectUrl, scope;
	private boolean bindWeibo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This flag decides whether a successful sign-in is posted as a bind request or as login
		// info.
		bindWeibo = getIntent().getBooleanExtra("intent_bind_weibo",false);
		// All three values come from manifest metadata, and if the lookup fails they stay null but
		// are still passed to AuthInfo.
		try {
			appId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("weibo_app_id");
			redirectUrl = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("weibo_redirect_url");
			scope = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("weibo_scope");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		weiboAuth = new com.sina.weibo.sdk.auth.AuthInfo(this, appId,
				redirectUrl, scope);

		ssoHandler = new com.sina.weibo.sdk.auth.sso.SsoHandler(this, weiboAuth);
		ssoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle bundle) {
				// 从 Bundle 中解析 Token
				com.sina.weibo.sdk.auth.Oauth2AccessToken.parseAccessToken(bundle);
				// The fields are read straight from the bundle, and the parsed token object above
				// is discarded.
				String accessToken = bundle.getString("access_token");
				String refreshToken = bundle.getString("refresh_token");
				String uid = bundle.getString("uid");
				String username = bundle.getString("userName");
				WBAccessInfoRequest request = new WBAccessInfoRequest();
				request.addParams("access_token", accessToken);
				request.addParams("uid", uid);
				RequestLogic weiboRequestLogic = new RequestLogic.Builder()
						.setTaskId("weibo_login")
						.setRequest(request)
						.setListener(new KoalaTaskListener<WBAccessInfoResponse>() {
							protected void handleAccessInfo(WBAccessInfoResponse response){
								// The avatar stays empty unless respCode is 0, so a failed lookup
								// still completes the login with no picture.
								String pic = "";
								if (response.respCode == 0){
									pic = response.avatar_large;
								}
								if (bindWeibo){
									// Binding posts only the tokens and uid, so the avatar fetched
									// above goes unused on this path.
									EventBus.getInstance().post(new WeiboBindRequest(accessToken, refreshToken, uid));
								}else {
									EventBus.getInstance().post(new ThirdPartyLoginInfo(2, accessToken, refreshToken, uid, username, pic));
								}
								WBEntryActivity.this.finish();
							}
							@Override
							protected void onResponse(WBAccessInfoResponse response) {
								handleAccessInfo((WBAccessInfoResponse) response);
							}
						})
						.build();
				weiboRequestLogic.execute();
			}

			@Override
			public void onWeiboException(com.sina.weibo.sdk.exception.WeiboException errorMessage) {
				ToastUtil.showToast(errorMessage.getMessage());
				WBEntryActivity.this.finish();
			}

			@Override
			public void onCancel() {
				WBEntryActivity.this.finish();
			}
		});
	}
}
