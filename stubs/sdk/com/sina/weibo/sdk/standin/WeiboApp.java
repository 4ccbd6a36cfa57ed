// Stand-in for the Weibo app itself (not part of any SDK): the results it returns to the app.
package com.sina.weibo.sdk.standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboResponse;

/**
 * Plays the Weibo app on the device, which cannot be had.
 *
 * Sign-in: SsoHandler.authorize starts the Weibo app's SSO screen for a result; the user's answer
 * is the result Intent built here (signInResult, signInCancelled, signInError), which the system
 * delivers to the activity's onActivityResult with the SSO request code. In a Robolectric test:
 * <pre>
 *   ShadowActivity shadow = shadowOf(wbEntryActivity);
 *   Intent sso = shadow.getNextStartedActivityForResult().intent;
 *   shadow.receiveResult(sso, Activity.RESULT_OK,
 *           WeiboApp.signInResult("token-1", "refresh-1", "uid-1", "name"));
 * </pre>
 * Share: IWeiboShareAPI.sendRequest hands the post here (pendingShare) and starts Weibo's share
 * screen; Weibo's answer is the Intent from shareResult, for the app's share callback activity.
 */
public final class WeiboApp {

    public static final String PACKAGE = "com.sina.weibo";
    public static final String SSO_ACTIVITY = "com.sina.weibo.SSOActivity";
    public static final String ACTION_WEIBO_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY";
    public static final String ACTION_SDK_REQ_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";

    private static Context appContext;
    private static BaseRequest pendingShare;

    private WeiboApp() {
    }

    /**
     * The result of an approved sign-in: the values a Weibo authorization returns.
     */
    public static Intent signInResult(String accessToken, String refreshToken, String uid, String userName) {
        Intent result = new Intent();
        result.putExtra("access_token", accessToken);
        result.putExtra("refresh_token", refreshToken);
        result.putExtra("uid", uid);
        result.putExtra("userName", userName);
        result.putExtra("expires_in", "157679999");
        return result;
    }

    /**
     * The result when the user refuses the sign-in (delivered with RESULT_OK, as Weibo does).
     */
    public static Intent signInDenied() {
        Intent result = new Intent();
        result.putExtra("error", "access_denied");
        return result;
    }

    /**
     * The result of a failed sign-in (delivered with RESULT_OK or RESULT_CANCELED).
     */
    public static Intent signInError(String error) {
        Intent result = new Intent();
        result.putExtra("error", error);
        return result;
    }

    /**
     * Weibo receives a post to share (called by IWeiboShareAPI.sendRequest).
     */
    public static synchronized void receiveShare(Activity from, String appKey, BaseRequest request) {
        appContext = from.getApplicationContext();
        pendingShare = request;
    }

    /**
     * The post Weibo shows and has not answered yet, or null.
     */
    public static synchronized BaseRequest pendingShare() {
        return pendingShare;
    }

    /**
     * Weibo's answer to the pending post: errCode 0 sent, 1 cancelled, 2 failed. The Intent goes
     * to the app's package with Weibo's response action; the test starts the app's share callback
     * activity with it.
     */
    public static synchronized Intent shareResult(int errCode) {
        if (pendingShare == null)
            throw new IllegalStateException("Weibo has no pending share");
        SendMessageToWeiboResponse resp = new SendMessageToWeiboResponse();
        resp.errCode = errCode;
        resp.transaction = pendingShare.transaction;
        pendingShare = null;
        Intent intent = new Intent(ACTION_SDK_REQ_ACTIVITY);
        intent.setPackage(appContext.getPackageName());
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Forgets any unanswered post (between tests).
     */
    public static synchronized void reset() {
        pendingShare = null;
        appContext = null;
    }
}
