/*
 * Account creation screen. It takes a phone number and password, or signs in or registers through
 * WeChat or Weibo. Submitting validates the fields, asks the server for an SMS code and then opens
 * AuthCodeActivity with the phone number, password and invitation code. Third-party sign-in is
 * driven by a ThirdPartyLoginInfo event from the EventBus subscription made in onCreate. That path
 * tries a session request and falls back to registration when the server answers
 * "unbound_account". It then routes either to BindMobileActivity or, when a mobile number is
 * already bound, saves the session and leaves through openAfterLogin. onCreate creates
 * loadingDialog before registering the subscriber, because every step of the event path shows or
 * dismisses it.
 */
package com.calmevel.morespace.ui.function.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.LandingActivity;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BaseRequest;
import com.calmevel.morespace.network.request.InvitationRequest;
import com.calmevel.morespace.network.request.RegistrationsRequest;
import com.calmevel.morespace.network.request.SessionsRequest;
import com.calmevel.morespace.network.request.VerificationCodeRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.InvitationResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.ui.function.web.WebViewActivity;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.ImageUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.MyButton;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;
import com.calmevel.morespace.wbapi.WBEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * @description 用户注册界面
 */
public class UserRegisterActivity extends BaseActivity {

    /**
     * 手机号
     */
    private EditText phoneField;
    /**
     * 密码
     */
    private EditText passwordField;
    /**
     * 是否需要邀请码
     */
    private boolean invitationEnabled;
    /**
     * Shown as soon as a login event arrives. Dismissed by whichever response ends the flow:
     * session success, a non-"unbound_account" error, an invitation check that stops or fails, or
     * the registration response.
     */
    private LoadingDialog loadingDialog;
    /**
     * Set only from the "intent_invitation" extra in onCreate, so it may be null. It is added to
     * registration only when not blank, and is always forwarded to AuthCodeActivity.
     */
    private String invitationCode;
    /**
     * Written by the avatar download thread and read by registerUser on the main thread after the
     * post. While it is null, no avatar parameter is sent.
     */
    private byte[] avatarBytes;


    /**
     * Shared by the WeChat and Weibo rows and told apart by view id. The Intent is used only by
     * the Weibo branch.
     */
    View.OnClickListener thirdPartyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.login_wx:
                    ToastUtil.showResToast(R.string.open_wx);
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    // This state differs from the "SettingActivity" state used by the binding
                    // helper.
                    req.state = "LoginHomeActivity";
                    if (!MainApplication
                            .getInstance().getWxApi().sendReq(req)) {
                        ToastUtil.showToast("wechat login error");
                    }
                    break;
                case R.id.login_wb:
                    ToastUtil.showResToast(R.string.open_wb);
                    // Opened without the "intent_bind_weibo" extra, unlike the binding flow in
                    // AccountBindingHelper.
                    intent.setClass(UserRegisterActivity.this.getApplication(),
                            WBEntryActivity.class);
                    UserRegisterActivity.this.startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Receives the third-party sign-in result and tries to open a session with it. The server's
     * answer then picks one of four ways: bind a mobile number, finish the login, register a new
     * account, or report an error.
     */
    private Subscriber<ThirdPartyLoginInfo> loginInfoListener = new Subscriber<ThirdPartyLoginInfo>() {
        @Override
        public void onEvent(final ThirdPartyLoginInfo info) {
            // The dialog appears at once, while the request starts 500 ms later. new Handler()
            // uses the looper of the thread delivering the event, so the request is built on that
            // thread.
            loadingDialog.show();
            // CHECKSTYLE:OFF
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SessionsRequest request = new SessionsRequest(info.loginType);
                    // loginType 1 sends "wechat[...]" keys and 2 sends "weibo[...]" keys. Any
                    // other value sends the request with no credentials.
                    if (info.loginType == 1) {
                        request.addParams("wechat[access_token]", info.accessToken);
                        request.addParams("wechat[refresh_token]", info.refreshToken);
                        request.addParams("wechat[uid]", info.uid);
                    } else if (info.loginType == 2) {
                        request.addParams("weibo[access_token]", info.accessToken);
                        request.addParams("weibo[refresh_token]", info.refreshToken);
                        request.addParams("weibo[uid]", info.uid);
                    }
                    RequestLogic.Builder builder = new RequestLogic.Builder()
                            .setTaskId("SessionRequest")
                            .setRequest(request)
                            .setListener(new KoalaTaskListener<SessionResponse>() {
                                protected void handleResponse(SessionResponse response) {
                                    // In the success branch with no mobile number bound, the
                                    // session is handed to BindMobileActivity without being saved,
                                    // and this screen stays open. Only a bound account saves the
                                    // session and leaves through openAfterLogin.
                                    if (response.respCode == 0) {
                                        loadingDialog.dismiss();
                                        if (!response.isBindMobile()) {
                                            Intent intent = new Intent();
                                            intent.putExtra("intent_session", response);
                                            intent.setClass(UserRegisterActivity.this, BindMobileActivity.class);
                                            startActivity(intent);
                                        } else {
                                            UserPreferences.getInstance().saveSession(response);
                                            ToastUtil.showResToast(R.string.login_success);
                                            openAfterLogin(response);
                                        }

                                    } else if ("unbound_account".equals(response.respError.code)) {
                                        handleUnboundAccount(info);
                                    } else {
                                        // Any other error ends the flow: the dialog closes and
                                        // ErrorMessages reports the code.
                                        loadingDialog.dismiss();
                                        ErrorMessages.handleError(response.respError.code);
                                    }
                                }

                                @Override
                                protected void onResponse(SessionResponse response) {
                                    handleResponse(response);
                                }
                            });
                    builder.build().execute();
                }
            }, 500);
            // CHECKSTYLE:ON
        }
    };

    /**
     * 注册参数准备
     *
     * @param info
     */
    private void prepareRegistration(ThirdPartyLoginInfo info) {
        // 下载头像
        downloadAvatar(info);
    }

    /**
     * The download runs on a new thread because network I/O is not allowed on the Android main
     * thread. Registration is always posted back afterwards, whether or not the download worked.
     */
    private void downloadAvatar(final ThirdPartyLoginInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(info.avatarUrl);
                    URLConnection urlConnection = url.openConnection();
                    // The timeouts are 1 s to connect and 2 s to read, which keep the wait before
                    // registration short when the avatar host is slow.
                    urlConnection.setConnectTimeout(1000);
                    urlConnection.setReadTimeout(2000);
                    InputStream inputStream = urlConnection.getInputStream();
                    // The image goes to a temp file in the messages directory, named with a random
                    // UUID so parallel downloads don't collide. The inner finally deletes it.
                    File file = new File(FileUtils.getMessagesDir(), UUID.randomUUID() + "");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int len = 0;
                        // Copies the stream in chunks of up to 1024 bytes until read returns -1 at
                        // end of stream.
                        while ((len = inputStream.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();
                        fos.close();
                        // decodeFile gives null when the bytes are not a decodable image.
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        avatarBytes = ImageUtils.compressBitmap(bitmap, 100);
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ignored) {
                            }
                        }
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                        file.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Posting to the main looper runs registerUser on the UI thread. This step is
                    // needed because its listener dismisses loadingDialog and starts activities.
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    registerUser(info);
                                }
                            });
                }
            }

        }).start();


    }

    /**
     * 注册用户请求
     *
     * @param info
     */
    private void registerUser(ThirdPartyLoginInfo info) {
        // Builds the registration from the sign-in data, with the same type-to-key mapping as the
        // session request.
        RegistrationsRequest request = new RegistrationsRequest(info.loginType);
        request.addParams("username", info.username);
        if (info.loginType == 1) {
            request.addParams("wechat[access_token]", info.accessToken);
            request.addParams("wechat[refresh_token]", info.refreshToken);
            request.addParams("wechat[uid]", info.uid);
        } else if (info.loginType == 2) {
            request.addParams("weibo[access_token]", info.accessToken);
            request.addParams("weibo[refresh_token]", info.refreshToken);
            request.addParams("weibo[uid]", info.uid);
        }

        // A missing or blank invitation code is left out instead of being sent empty.
        if (!TextFormatter.isBlank(invitationCode)) {
            request.addParams("invitation_code", invitationCode);
        }

        if (MainApplication.enabled) {
            if (avatarBytes != null) {
                //头像上传方式有差异
                request.addParams("avatar[file]", Base64.encodeToString(avatarBytes, Base64.DEFAULT));
                request.addParams("avatar[filename]", UUID.randomUUID().toString() + ".jpg");
            }

        } else {
            if (avatarBytes != null) {
                RequestBody body = RequestBody.create(MediaType.parse("image/*"), avatarBytes);
                request.addExtra(new BaseRequest.Request("avatar", "avatar.jpg", body));
            }
        }
        // The task id is the same "SessionRequest" used by the login request, and the reply is
        // also a SessionResponse.
        RequestLogic.Builder builder = new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("SessionRequest")
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    // Same success routing as the login listener. There is no "unbound_account"
                    // case here, so every error is reported.
                    protected void handleResponse(SessionResponse response) {
                        if (response.respCode == 0) {
                            loadingDialog.dismiss();
                            if (!response.isBindMobile()) {
                                Intent intent = new Intent();
                                intent.putExtra("intent_session", response);
                                intent.setClass(UserRegisterActivity.this, BindMobileActivity.class);
                                startActivity(intent);
                            } else {
                                UserPreferences.getInstance().saveSession(response);
                                ToastUtil.showResToast(R.string.login_success);
                                openAfterLogin(response);
                            }

                        } else {
                            loadingDialog.dismiss();
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(SessionResponse response) {
                        handleResponse(response);
                    }
                });
        builder.build().execute();
    }

    /**
     * 处理未绑定的账号操作
     */

    private void handleUnboundAccount(final ThirdPartyLoginInfo info) {
        // When MainApplication.enabled is true, registration starts directly. Otherwise the server
        // is asked first whether an invitation code is required.
        if (MainApplication.enabled) {
            prepareRegistration(info);
        } else {
            InvitationRequest request = new InvitationRequest();
            new RequestLogic.Builder()
                    .setRequest(request)
                    .setTaskId("invitation")
                    .setListener(new KoalaTaskListener<InvitationResponse>() {
                        protected void handleResponse(InvitationResponse response) {
                            if (response.respCode == 0) {
                                // The app URL from the invitation response is stored whether or
                                // not a code is required.
                                UserPreferences.getInstance().saveAppUrl(response.myapp_url);
                                invitationEnabled = response.enable_invitation_code;
                                // A required code that is blank stops the flow with a toast.
                                // invitationCode is only set from the launching intent, so this
                                // screen cannot continue without one.
                                if (invitationEnabled) {
                                    if (TextFormatter.isBlank(invitationCode)) {
                                        loadingDialog.dismiss();
                                        ToastUtil.showResToast(R.string.login_invitation_info);
                                    } else {
                                        prepareRegistration(info);
                                    }

                                } else {
                                    prepareRegistration(info);
                                }
                            } else {
                                // A failed invitation check ends the flow and reports the server's
                                // error code.
                                loadingDialog.dismiss();
                                ErrorMessages.handleError(response.respError.code);
                            }
                        }

                        @Override
                        protected void onResponse(InvitationResponse response) {
                            handleResponse(response);
                        }
                    }).build().execute();
        }

    }

    /**
     * Checks run in order and only the first failure is shown. Phone format comes first, then a
     * blank password, then length. For example, 5 characters gives pwd_is_less, 17 gives
     * pwd_is_more, and 6 to 16 passes on to the SMS request.
     */
    private void submitRegistration() {
        if (!TextFormatter.containsPhoneNumber(phoneField.getText().toString())) {
            ToastUtil.showResToast(R.string.phone_is_error);
        } else if (TextFormatter.isBlank(passwordField.getText().toString())) {
            ToastUtil.showResToast(R.string.pwd_is_empty);
        } else if (passwordField.getText().toString().length() < 6) {
            ToastUtil.showResToast(R.string.pwd_is_less);
        } else if (passwordField.getText().toString().length() > 16) {
            ToastUtil.showResToast(R.string.pwd_is_more);
        } else {
            requestVerificationCode();
        }
    }

    /**
     * Checks for a blank number on its own, so it does not depend on the caller's validation.
     */
    private void requestVerificationCode() {
        String phoneNum = phoneField.getText().toString();
        if (TextFormatter.isBlank(phoneNum)) {
            ToastUtil.showResToast(R.string.phone_is_empty);
            return;
        }
        // The SMS request is marked with method "sms" and reason "registration".
        VerificationCodeRequest vRequest = new VerificationCodeRequest(0);
        vRequest.addParams("phone_number", phoneNum);
        vRequest.addParams("method", "sms");
        vRequest.addParams("reason", "registration");
        RequestLogic.Builder builder = new RequestLogic.Builder()
                .setTaskId("Verification_get_code")
                .setRequest(vRequest)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleResponse(GeneralResponse response) {
                        if (response.respCode == 0) {
                            // Phone and password are read from the fields again when the reply
                            // arrives. AuthCodeActivity therefore gets whatever the fields hold at
                            // that moment.
                            Intent intent = new Intent();
                            intent.setClass(UserRegisterActivity.this, AuthCodeActivity.class);
                            intent.putExtra("intent_phone_num", phoneField.getText().toString());
                            intent.putExtra("intent_phone_pwd", passwordField.getText().toString());
                            intent.putExtra("intent_invitation", invitationCode);
                            startActivity(intent);
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(GeneralResponse response) {
                        handleResponse(response);
                    }
                });
        builder.build().execute();

    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_user_register);
        // The theme color is used for the agreement link and the tab background for the submit
        // button.
        int color = getThemeColor();
        final Drawable drawable = getBottomTabBackground();
        // 传入的手机号（如果有）
        String homeSavePhone = getIntent().getStringExtra("intent_phone_num");

        // 等待动画
        loadingDialog = new LoadingDialog(this);
        loadingDialog.enableCancel(true);
        // 邀请码（如果有）
        invitationCode = getIntent().getStringExtra("intent_invitation");
        // 完成按钮
        MyButton mBtn_Submit = (MyButton) findViewById(R.id.btn_register_submit);
        mBtn_Submit.setBackgroundDrawable(drawable);
        // 用户手机号
        phoneField = (EditText) findViewById(R.id.register_phone_num);
        // 用户密码
        passwordField = (EditText) findViewById(R.id.register_phone_pwd);
        // 隐私协议
        MyTextView serviceAgreementV = (MyTextView) findViewById(R.id.service_agreement);
        serviceAgreementV.setTextColor(color);
        serviceAgreementV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(UserRegisterActivity.this, WebViewActivity.class);
                intent.putExtra("intent_toolbar_titile", getString(R.string.service_info));
                // The agreement page is the share host followed by "/privacy", shown in
                // WebViewActivity.
                intent.putExtra("intent_web_url",
                        NetworkConstants.getInstance().getShareHost() + "/privacy");
                startActivity(intent);
            }
        });
        // 顶部导航栏
        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.register);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        // 手机登录图标
        setToolbarMenu(toolbar, R.menu.menu_login, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent();
                intent.setClass(UserRegisterActivity.this, LoginMobileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (TextFormatter.containsPhoneNumber(phoneField.getText().toString())) {
                    intent.putExtra("intent_phone_num", phoneField.getText().toString());
                }
                if (!TextFormatter.isBlank(passwordField.getText().toString())) {
                    intent.putExtra("intent_phone_pwd", passwordField.getText().toString());
                }
                startActivity(intent);
                finish();
                return true;
            }
        });

        // 非独立版不显示该图标
        if (isIndependent()) {
            findViewById(R.id.login_home_log).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.login_home_log).setVisibility(View.GONE);
        }

        // 获取用户第三方登录信息
        EventBus.getInstance().register(loginInfoListener);

        if (!TextFormatter.isBlank(homeSavePhone)) {
            phoneField.setText(homeSavePhone);
            // Puts the cursor after the prefilled number.
            phoneField.setSelection(phoneField.getText().length());
        }
        // 注册按钮
        mBtn_Submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                submitRegistration();
            }
        });

        RelativeLayout wx_wb_layout = (RelativeLayout) findViewById(R.id.wx_wb_layout);
        RelativeLayout login_wx = (RelativeLayout) findViewById(R.id.login_wx);
        RelativeLayout login_wb = (RelativeLayout) findViewById(R.id.login_wb);
        View slider = findViewById(R.id.slider);
        login_wx.setOnClickListener(thirdPartyClickListener);
        login_wb.setOnClickListener(thirdPartyClickListener);

        // Each disabled provider hides its row and the slider and centres the other row. For
        // example, with WeChat off and Weibo on, only a centred Weibo row remains. With both off,
        // the whole row container is hidden.
        boolean enable = MainApplication.getInstance().isWeiboLogin();
        boolean wxEnable = MainApplication.getInstance().isWechatLogin();
        if (!wxEnable) {
            login_wx.setVisibility(View.GONE);
            slider.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) login_wb.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        if (!enable) {
            login_wb.setVisibility(View.GONE);
            slider.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) login_wx.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        if (login_wx.getVisibility() == View.GONE && login_wb.getVisibility() == View.GONE) {
            wx_wb_layout.setVisibility(View.GONE);
        } else {
            wx_wb_layout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops login events from reaching a finished
        // activity.
        EventBus.getInstance().unregister(loginInfoListener);
        super.onDestroy();
    }

    /**
     * Opens the screen that follows a successful login and closes this one, so that Back does not
     * return to registration.
     */
    private void openAfterLogin(SessionResponse response) {
        Intent intent = new Intent();
        // When enabled, the target comes from the response's last_space, or the stored one when
        // the response has none. The clear-task flags make that screen the only one in a new task.
        // With no space at all the user goes to LandingActivity.
        if (MainApplication.enabled) {
            //返回的space有可能为空
            Space last_space = response.last_space;
            if (last_space == null) {
                last_space = UserPreferences.getInstance().getLastSpace();
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (last_space != null) {
                intent.setClass(UserRegisterActivity.this, HomeActivity.class);
                intent.putExtra("intent_space", last_space);
            } else {
                intent.setClass(UserRegisterActivity.this, LandingActivity.class);
            }

        } else {
            // When not enabled, HomeActivity opens with the "MyFragment" extra and no flags, so
            // only this screen is removed by the finish below.
            intent.putExtra("MyFragment", "MyFragment");
            intent.setClass(UserRegisterActivity.this, HomeActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
