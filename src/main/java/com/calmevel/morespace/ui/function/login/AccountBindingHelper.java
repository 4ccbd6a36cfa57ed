/*
 * Runs the signed-in user's account changes: changing the phone number, and binding or unbinding
 * WeChat and Weibo accounts. Every server call is built with RequestLogic.Builder from a request,
 * a task id and a KoalaTaskListener whose onResponse hands the reply to handleResponse. A respCode
 * of 0 always leads to loadUserInfo, which stores the fresh session and posts a UserInfoEvent. The
 * two toggle methods branch on the caller's current bound flag. When bound, they open
 * showUnbindDialog, whose confirm button runs the private unbind request. When not bound, they
 * start the WeChat or Weibo authorization, and bindWeChat or bindWeibo then send a token pair and
 * uid to the server.
 */
package com.calmevel.morespace.ui.function.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BindWeChatRequest;
import com.calmevel.morespace.network.request.BindWeiBoRequest;
import com.calmevel.morespace.network.request.ChangePhoneNumberRequest;
import com.calmevel.morespace.network.request.GetUserInfoRequest;
import com.calmevel.morespace.network.request.UnBindWeChatRequest;
import com.calmevel.morespace.network.request.UnBindWeiBoRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.ui.fragment.me.UserInfoEvent;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.wbapi.WBEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * 用户信息与第三方账号绑定
 **/
public class AccountBindingHelper {

    /**
     * Refreshes the stored session after any account change, tells the open screens by a
     * UserInfoEvent and shows the success toast for it. A failed refresh is silent and leaves the
     * stored session unchanged.
     */
    public static void loadUserInfo() {
        // The request carries no parameters and asks for the current user's session data.
        GetUserInfoRequest request = new GetUserInfoRequest();
        new RequestLogic.Builder()
                .setTaskId("GetUserInfo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    protected void handleResponse(SessionResponse response) {
                        // The session is saved before the event is posted, so the stored copy and
                        // the event carry the same data. Every successful change in this class
                        // ends here, so the success toast is shared by all of them.
                        if (response.respCode == 0) {
                            UserPreferences.getInstance().updateSession(response);
                            EventBus.getInstance().post(new UserInfoEvent(response));
                            ToastUtil.showResToast(R.string.success);
                        }
                    }

                    // Each listener in this class has the same two steps: onResponse only forwards
                    // to handleResponse, where the respCode is checked.
                    @Override
                    protected void onResponse(SessionResponse response) {
                        handleResponse(response);
                    }
                })
                .build().execute();
    }


    /**
     * Package-private. The number is sent as "phone_number" without any format check here. A
     * non-zero respCode is dropped silently, unlike the bind and unbind calls, which report
     * through ErrorMessages.
     */
    static void changePhoneNumber(String mNumber) {
        ChangePhoneNumberRequest request = new ChangePhoneNumberRequest();
        request.addParams("phone_number", mNumber);
        new RequestLogic.Builder()
                .setTaskId("change_number")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleResponse(GeneralResponse response) {
                        if (response.respCode == 0) {
                            loadUserInfo();
                        }
                    }

                    @Override
                    protected void onResponse(GeneralResponse response) {
                        handleResponse(response);
                    }
                }).build().execute();
    }


    /**
     * type must be non-null, because equals is called on it. "wx" and "wb" are the only handled
     * values; any other value shows an untitled dialog whose confirm button does nothing.
     */
    static void showUnbindDialog(final String type, Context mContext) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (type.equals("wx")) {
            builder.setTitle(R.string.action_unbind_wx);
        } else if (type.equals("wb")) {
            builder.setTitle(R.string.action_unbind_wb);
        }
        // Confirming starts the matching unbind request; the account state only changes once that
        // request succeeds and loadUserInfo runs.
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (type.equals("wx")) {
                    unbindWeChat();
                } else if (type.equals("wb")) {
                    unbindWeibo();
                }
            }
        });
        // The empty listener makes Back simply close the dialog without any request.
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }

    /**
     * The three arguments are sent as "access_token", "refresh_token" and "uid". On success the
     * session is reloaded so the new binding shows up.
     */
    public static void bindWeChat(String accessToken, String refreshToken, String uid) {
        BindWeChatRequest request = new BindWeChatRequest();
        request.addParams("access_token", accessToken);
        request.addParams("refresh_token", refreshToken);
        request.addParams("uid", uid);
        new RequestLogic.Builder()
                .setTaskId("bindWeChat")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleResponse(GeneralResponse response) {
                        if (response.respCode == 0) {
                            loadUserInfo();
                        } else {
                            // The server's error code is passed to ErrorMessages, which decides
                            // what the user sees.
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(GeneralResponse response) {
                        handleResponse(response);
                    }
                }).build().execute();
    }

    /**
     * weChatBound comes from the caller and decides between the unbind confirmation and a new
     * WeChat authorization request.
     */
    public static void toggleWeChatBinding(boolean weChatBound, final Context context) {
        if (weChatBound) {
            showUnbindDialog("wx", context);

        } else {
            // The toast is shown before the request is sent, so it also appears when sendReq
            // fails.
            ToastUtil.showResToast(R.string.open_wx);
            SendAuth.Req req = new SendAuth.Req();
            // The state "SettingActivity" differs from the "LoginHomeActivity" state used by the
            // registration screen's WeChat request, which keeps the two requests distinguishable.
            req.scope = "snsapi_userinfo";
            req.state = "SettingActivity";
            // A false return means the request could not be handed to WeChat, and the plain-text
            // toast reports it.
            if (!MainApplication.getInstance().getWxApi().sendReq(req)) {
                ToastUtil.showToast("wechat login error");
            }
        }
    }

    /**
     * Same flow as bindWeChat, but uses BindWeiBoRequest with the same three parameter names.
     */
    public static void bindWeibo(String accessToken, String refreshToken, String uid) {
        BindWeiBoRequest request = new BindWeiBoRequest();
        request.addParams("access_token", accessToken);
        request.addParams("refresh_token", refreshToken);
        request.addParams("uid", uid);
        new RequestLogic.Builder()
                .setTaskId("bindWeibo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleResponse(GeneralResponse response) {
                        if (response.respCode == 0) {
                            loadUserInfo();
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(GeneralResponse response) {
                        handleResponse(response);
                    }
                }).build().execute();
    }

    /**
     * Binding opens WBEntryActivity with "intent_bind_weibo" set to true. The registration screen
     * opens the same activity without this extra.
     */
    public static void toggleWeiboBinding(boolean wbBound, final Context context) {
        if (wbBound) {
            showUnbindDialog("wb", context);
        } else {
            ToastUtil.showResToast(R.string.open_wb);
            Intent intent = new Intent();
            intent.putExtra("intent_bind_weibo", true);
            // No FLAG_ACTIVITY_NEW_TASK is set, so the context passed in is expected to be an
            // Activity.
            intent.setClass(context, WBEntryActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Reached only through the confirm button of showUnbindDialog with type "wx".
     */
    private static void unbindWeChat() {
        UnBindWeChatRequest request = new UnBindWeChatRequest();
        new RequestLogic.Builder()
                .setTaskId("unBindWeChat")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleResponse(GeneralResponse response) {
                        if (response.respCode == 0) {
                            loadUserInfo();
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(GeneralResponse response) {
                        handleResponse(response);
                    }
                }).build().execute();
    }

    /**
     * Reached only through the confirm button of showUnbindDialog with type "wb". It mirrors
     * unbindWeChat with its own request and task id.
     */
    private static void unbindWeibo() {
        UnBindWeiBoRequest request = new UnBindWeiBoRequest();
        new RequestLogic.Builder()
                .setTaskId("unBindWeiBo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleResponse(GeneralResponse response) {
                        if (response.respCode == 0) {
                            loadUserInfo();
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(GeneralResponse response) {
                        handleResponse(response);
                    }
                }).build().execute();
    }

}
