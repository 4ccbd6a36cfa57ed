// Stand-in for the WeChat app itself (not part of any SDK): receives the app's requests and answers them.
package com.tencent.mm.sdk.standin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Plays the WeChat app on the device, which cannot be had. IWXAPI.sendReq hands each request
 * here; it waits until the user's answer is given (a test calls approveSignIn, cancel, deny or
 * shareSent). The answer goes back the way WeChat sends it: an Intent for the calling app's
 * {package}.wxapi.WXEntryActivity carrying the response as extras, started on the app's context
 * and also returned, so a test can create that activity with it.
 *
 * Sign-in, in a test:
 * <pre>
 *   click R.id.login_wx                      // the app calls IWXAPI.sendReq(SendAuth.Req)
 *   Intent back = WeChatApp.approveSignIn("code-1");
 *   Robolectric.buildActivity(WXEntryActivity.class, back).setup();   // -> onResp(SendAuth.Resp)
 * </pre>
 * The code is the one WeChat's OAuth server would issue; the app then exchanges it at
 * api.weixin.qq.com, which the backend stand-in must answer.
 */
public final class WeChatApp {

    private static Context appContext;
    private static String appId;
    private static BaseReq pending;

    private WeChatApp() {
    }

    /**
     * WeChat receives a request from the app (called by IWXAPI.sendReq). A newer request replaces
     * one still unanswered, as WeChat shows only the last one.
     */
    public static synchronized void receive(Context context, String fromAppId, BaseReq req) {
        appContext = context;
        appId = fromAppId;
        pending = req;
    }

    /**
     * The request WeChat shows and has not answered yet, or null.
     */
    public static synchronized BaseReq pendingRequest() {
        return pending;
    }

    /**
     * The WeChat app id of the app that sent the pending request.
     */
    public static synchronized String pendingAppId() {
        return appId;
    }

    /**
     * The user approves the pending sign-in request: WeChat answers with the given authorization
     * code and the request's state.
     */
    public static Intent approveSignIn(String code) {
        SendAuth.Req req = (SendAuth.Req) take(SendAuth.Req.class);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = req.state;
        resp.transaction = req.transaction;
        return answer(resp);
    }

    /**
     * The user sends the pending share request.
     */
    public static Intent shareSent() {
        SendMessageToWX.Req req = (SendMessageToWX.Req) take(SendMessageToWX.Req.class);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.transaction = req.transaction;
        return answer(resp);
    }

    /**
     * The user backs out of the pending request.
     */
    public static Intent cancel() {
        return fail(BaseResp.ErrCode.ERR_USER_CANCEL);
    }

    /**
     * The user refuses the pending request.
     */
    public static Intent deny() {
        return fail(BaseResp.ErrCode.ERR_AUTH_DENIED);
    }

    /**
     * Forgets any unanswered request (between tests).
     */
    public static synchronized void reset() {
        pending = null;
        appContext = null;
        appId = null;
    }

    private static Intent fail(int errCode) {
        BaseReq req = take(BaseReq.class);
        BaseResp resp;
        if (req instanceof SendAuth.Req) {
            SendAuth.Resp authResp = new SendAuth.Resp();
            authResp.state = ((SendAuth.Req) req).state;
            resp = authResp;
        } else {
            resp = new SendMessageToWX.Resp();
        }
        resp.errCode = errCode;
        resp.transaction = req.transaction;
        return answer(resp);
    }

    private static synchronized BaseReq take(Class<? extends BaseReq> type) {
        if (!type.isInstance(pending))
            throw new IllegalStateException("WeChat has no pending " + type.getSimpleName()
                    + " (pending: " + pending + ")");
        BaseReq req = pending;
        pending = null;
        return req;
    }

    private static Intent answer(BaseResp resp) {
        Context context;
        synchronized (WeChatApp.class) {
            context = appContext;
        }
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String pkg = context.getPackageName();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"));
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return intent;
    }
}
