/*
 * Runs the login screen, which offers phone-and-password login, WeChat and Weibo login, and a
 * route into registration for accounts with no match. Phone login sends a MobileLoginRequest.
 * Third-party login starts from thirdPartyClickListener and continues when a ThirdPartyLoginInfo
 * arrives on the EventBus, where loginEventListener turns it into a SessionsRequest. A session
 * answer with error code unbound_account goes to routeUnboundAccount, which may fetch invitation
 * settings first and then runs downloadAvatar and registerWithThirdParty. Successful answers save
 * the session unless the account has no bound mobile number. They then route by
 * MainApplication.enabled, the last space and whether MainApplication reports a current activity.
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
import com.calmevel.morespace.controller.InvitationActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.LandingActivity;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BaseRequest;
import com.calmevel.morespace.network.request.InvitationRequest;
import com.calmevel.morespace.network.request.MobileLoginRequest;
import com.calmevel.morespace.network.request.RegistrationsRequest;
import com.calmevel.morespace.network.request.SessionsRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.InvitationResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Space;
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

public class LoginMobileActivity extends BaseActivity {

    /**
     * Phone number field. Its text is sent as the login number, and it is passed to
     * UserRegisterActivity as intent_phone_num when TextFormatter.containsPhoneNumber accepts it.
     */
    private EditText phoneNumInput;

    /**
     * Password field. onCreate prefills and focuses it when the launching intent carries
     * intent_phone_pwd.
     */
    private EditText phonePwdInput;

    /**
     * Shown before each login request and dismissed on its answer. The exception is a session
     * answer reporting unbound_account: there the dialog stays up through the invitation lookup,
     * the avatar download and the registration request.
     */
    private LoadingDialog loadingDialog;

    /**
     * Sent as invitation_code with a third-party registration when it is not blank. When
     * invitations are enabled and it is blank, InvitationActivity opens instead of registration.
     */
    private String invitationCode;

    /**
     * Compressed avatar image, written by the download thread and read by registerWithThirdParty
     * on the main thread. Null means no avatar is attached. A failed download leaves whatever
     * value the field already held.
     */
    private byte[] avatarBytes;
    /**
     * Copied from enable_invitation_code of the latest InvitationResponse. It is read inside that
     * same handler to choose between InvitationActivity and registration.
     */
    private boolean invitationEnabled;

    /**
     * 微信和微博联合登录
     */
    View.OnClickListener thirdPartyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The R.id.login_wx branch only hands a SendAuth request with scope snsapi_userinfo to
            // the API object from MainApplication, and a false result from sendReq shows an error
            // toast. The R.id.login_wb branch opens WBEntryActivity and is the only case that uses
            // the intent built above.
            switch (v.getId()) {
                case R.id.login_wx:
                    ToastUtil.showResToast(R.string.open_wx);
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "LoginHomeActivity";
                    boolean isSuccess = MainApplication.getInstance().getWxApi().sendReq(req);
                    if (!isSuccess) {
                        ToastUtil.showToast("wechat login error");
                    }
                    break;
                case R.id.login_wb:
                    ToastUtil.showResToast(R.string.open_wb);
                    intent.setClass(getApplication(), WBEntryActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Turns a ThirdPartyLoginInfo posted on the EventBus into a SessionsRequest. It is registered
     * in onCreate and unregistered in onDestroy, so only a live instance receives these events.
     */
    private Subscriber<ThirdPartyLoginInfo> loginEventListener = new Subscriber<ThirdPartyLoginInfo>() {
        @Override
        public void onEvent(final ThirdPartyLoginInfo info) {
            loadingDialog.show();
            // new Handler() binds to the Looper of the thread delivering the event, and the
            // request goes out 500 ms after the loading dialog is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SessionsRequest request = new SessionsRequest(info.loginType);
                    // loginType 1 sends the tokens and uid under wechat[...] keys and 2 sends them
                    // under weibo[...] keys. Any other value sends the request with neither set.
                    if (info.loginType == 1) {
                        request.addParams("wechat[access_token]", info.accessToken);
                        request.addParams("wechat[refresh_token]", info.refreshToken);
                        request.addParams("wechat[uid]", info.uid);
                    } else if (info.loginType == 2) {
                        request.addParams("weibo[access_token]", info.accessToken);
                        request.addParams("weibo[refresh_token]", info.refreshToken);
                        request.addParams("weibo[uid]", info.uid);
                    }
                    new RequestLogic.Builder()
                            .setTaskId("SessionRequest")
                            .setRequest(request)
                            .setListener(new KoalaTaskListener<SessionResponse>() {
                                protected void handleSessionResponse(SessionResponse response) {
                                    if (response.respCode == 0) {
                                        loadingDialog.dismiss();
                                        // An account with no bound mobile number goes to
                                        // BindMobileActivity, carrying the whole response as
                                        // intent_session. The session is not saved and the routing
                                        // below is skipped.
                                        if (!response.isBindMobile()) {
                                            Intent intent = new Intent();
                                            intent.putExtra("intent_session", response);
                                            intent.setClass(LoginMobileActivity.this, BindMobileActivity.class);
                                            startActivity(intent);
                                        } else {
                                            UserPreferences.getInstance().saveSession(response);
                                            ToastUtil.showResToast(R.string.login_success);
                                            Intent intent = new Intent();
                                            // With MainApplication.enabled, the target is
                                            // HomeActivity opened on the response's last_space,
                                            // falling back to the stored last space. When both are
                                            // null the target is LandingActivity. NEW_TASK with
                                            // CLEAR_TASK makes the target the root of a cleared
                                            // task.
                                            if (MainApplication.enabled) {
                                                Space lastSpace = response.last_space;
                                                if (lastSpace == null) {
                                                    lastSpace = UserPreferences.getInstance().getLastSpace();
                                                }
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                if (lastSpace != null) {
                                                    intent.setClass(LoginMobileActivity.this, HomeActivity.class);
                                                    intent.putExtra("intent_space", lastSpace);
                                                    startActivity(intent);
                                                } else {
                                                    intent.setClass(LoginMobileActivity.this, LandingActivity.class);
                                                    startActivity(intent);
                                                }
                                                // Returning here skips the getCurrentActivity check,
                                                // so in this mode the new activity is always
                                                // started.
                                                return;
                                            } else {
                                                intent.putExtra("MyFragment", "MyFragment");
                                                intent.setClass(LoginMobileActivity.this, HomeActivity.class);
                                            }
                                            // The HomeActivity intent carrying MyFragment starts
                                            // only when MainApplication reports no current
                                            // activity. Otherwise finishAllActivities runs and the
                                            // intent is not started.
                                            if (MainApplication.getCurrentActivity() == null) {
                                                startActivity(intent);
                                            } else {
                                                MainApplication.finishAllActivities();
                                            }
                                        }
                                    } else if ("unbound_account".equals(response.respError.code)) {
                                        routeUnboundAccount(info);
                                    } else {
                                        loadingDialog.dismiss();
                                        ErrorMessages.handleError(response.respError.code);
                                    }
                                }

                                @Override
                                protected void onResponse(SessionResponse response) {
                                    handleSessionResponse(response);
                                }
                            }).build().execute();
                }
            }, 500);
        }
    };

    /**
     * Picks the registration path for an account with no match. A null info comes from the
     * register menu item and means phone registration; a non-null info comes from a third-party
     * login. With MainApplication.enabled no server call is made. Otherwise an InvitationRequest
     * goes first, and its answer decides between InvitationActivity and registration.
     */
    private void routeUnboundAccount(final ThirdPartyLoginInfo info) {
        if (MainApplication.enabled) {
            // A third-party account moves straight to the avatar download and registration here,
            // with no invitation check.
            if (info != null) {
                prepareRegistration(info);
                return;
            }
            Intent intent = new Intent();
            intent.setClass(LoginMobileActivity.this, UserRegisterActivity.class);
            // The typed text is forwarded only if containsPhoneNumber accepts it, so
            // UserRegisterActivity starts without a number for other text.
            if (TextFormatter.containsPhoneNumber(phoneNumInput.getText().toString())) {
                intent.putExtra("intent_phone_num", phoneNumInput.getText().toString());
            }
            startActivity(intent);
        } else {
            InvitationRequest request = new InvitationRequest();
            new RequestLogic.Builder()
                    .setRequest(request)
                    .setTaskId("invitation")
                    .setListener(new KoalaTaskListener<InvitationResponse>() {
                        protected void handleInvitationResponse(InvitationResponse response) {
                            if (response.respCode == 0) {
                                // The app URL is stored on every successful invitation answer,
                                // whichever branch follows.
                                UserPreferences.getInstance().saveAppUrl(response.myapp_url);
                                invitationEnabled = response.enable_invitation_code;
                                // Phone registration: this screen opens InvitationActivity when
                                // invitations are enabled, or otherwise UserRegisterActivity with
                                // CLEAR_TOP and the typed number, and finishes in both cases.
                                if (info == null) {
                                    if (invitationEnabled) {
                                        Intent intent = new Intent();
                                        intent.setClass(LoginMobileActivity.this, InvitationActivity.class);
                                        LoginMobileActivity.this.startActivity(intent);
                                        finish();
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setClass(LoginMobileActivity.this, UserRegisterActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        if (TextFormatter.containsPhoneNumber(phoneNumInput.getText().toString())) {
                                            intent.putExtra("intent_phone_num", phoneNumInput.getText().toString());
                                        }
                                        LoginMobileActivity.this.startActivity(intent);
                                        finish();
                                    }
                                } else {
                                    // Third-party registration: with invitations enabled and a
                                    // blank invitationCode, the dialog is dismissed, a toast is
                                    // shown and InvitationActivity replaces this screen. In every
                                    // other case the avatar download and registration go ahead.
                                    if (invitationEnabled) {
                                        if (TextFormatter.isBlank(invitationCode)) {
                                            loadingDialog.dismiss();
                                            ToastUtil.showResToast(R.string.login_invitation_info);
                                            Intent intent = new Intent();
                                            intent.setClass(LoginMobileActivity.this, InvitationActivity.class);
                                            LoginMobileActivity.this.startActivity(intent);
                                            LoginMobileActivity.this.finish();
                                        } else {
                                            prepareRegistration(info);
                                        }
                                    } else {
                                        prepareRegistration(info);
                                    }
                                }
                            } else {
                                // A failed invitation lookup dismisses the dialog and shows the
                                // mapped error, whether info is null or not.
                                loadingDialog.dismiss();
                                ErrorMessages.handleError(response.respError.code);
                            }
                        }

                        @Override
                        protected void onResponse(InvitationResponse response) {
                            handleInvitationResponse(response);
                        }
                    })
                    .build().execute();
        }
    }

    /**
     * The registration request itself is posted by downloadAvatar once the download ends.
     */
    private void prepareRegistration(ThirdPartyLoginInfo info) {
        downloadAvatar(info);
    }

    /**
     * Fetches info.avatarUrl on a new thread into a temporary file, decodes it and stores the
     * compressed bytes in avatarBytes. Whatever happens, it then schedules registerWithThirdParty
     * on the main thread.
     */
    private void downloadAvatar(final ThirdPartyLoginInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(info.avatarUrl);
                    URLConnection connection = url.openConnection();
                    // The connection waits up to 1000 ms to connect and 2000 ms for each blocking
                    // read, which bounds how long registration waits on a slow image host.
                    connection.setConnectTimeout(1000);
                    connection.setReadTimeout(2000);
                    InputStream is = connection.getInputStream();
                    // The temporary file gets a random UUID name in FileUtils.getMessagesDir() and
                    // is deleted in the finally below once decoded.
                    File avatar = new File(FileUtils.getMessagesDir(), UUID.randomUUID()+"");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(avatar);
                        byte[] buffer = new byte[1024];
                        int len;
                        // Copies up to 1024 bytes at a time until read returns -1 at the end of
                        // the stream.
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        fos.flush();
                        fos.close();
                        // Setting fos to null tells the finally block that the stream is already
                        // closed.
                        fos = null;
                        // The image is decoded from the finished file, which is why the stream is
                        // flushed and closed first.
                        Bitmap bitmap = BitmapFactory.decodeFile(avatar.getPath());
                        avatarBytes = ImageUtils.compressBitmap(bitmap, 100);
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } finally {
                            // The nested finally closes the input stream and deletes the temporary
                            // file even if closing fos throws.
                            is.close();
                            avatar.delete();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Posting from the outer finally runs registration on the main Looper whether
                    // or not the download or decode failed. After an IOException, avatarBytes
                    // keeps its earlier value.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            registerWithThirdParty(info);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends a RegistrationsRequest for a third-party account with the username, provider tokens,
     * an optional invitation code and an optional avatar. It then routes on the returned session
     * as the login handlers do, but finishes this screen afterwards.
     */
    private void registerWithThirdParty(ThirdPartyLoginInfo info) {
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

        if (!TextFormatter.isBlank(invitationCode)) {
            request.addParams("invitation_code", invitationCode);
        }
        if (MainApplication.enabled) {
            if (avatarBytes != null) {
                request.addParams("avatar[file]", Base64.encodeToString(avatarBytes, Base64.DEFAULT));
                request.addParams("avatar[filename]", UUID.randomUUID().toString() + ".jpg");
            }
        } else {
            if (avatarBytes != null) {
                RequestBody body = RequestBody.create(MediaType.parse("image/*"), avatarBytes);
                request.addExtra(new BaseRequest.Request("avatar", "avatar.jpg", body));
            }
        }
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("SessionRequest")
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    protected void handleSessionResponse(SessionResponse response) {
                        if (response.respCode == 0) {
                            loadingDialog.dismiss();
                            // As in login, an account with no bound mobile number goes to
                            // BindMobileActivity with the unsaved session, and this screen stays
                            // open.
                            if (!response.isBindMobile()) {
                                Intent intent = new Intent();
                                intent.putExtra("intent_session", response);
                                intent.setClass(LoginMobileActivity.this, BindMobileActivity.class);
                                LoginMobileActivity.this.startActivity(intent);
                            } else {
                                UserPreferences.getInstance().saveSession(response);
                                ToastUtil.showResToast(R.string.login_success);
                                Intent intent = new Intent();
                                if (MainApplication.enabled) {
                                    Space lastSpace = response.last_space;
                                    if (lastSpace == null) {
                                        lastSpace = UserPreferences.getInstance().getLastSpace();
                                    }
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    if (lastSpace != null) {
                                        intent.setClass(LoginMobileActivity.this, HomeActivity.class);
                                        intent.putExtra("intent_space", lastSpace);
                                        startActivity(intent);
                                    } else {
                                        intent.setClass(LoginMobileActivity.this, LandingActivity.class);
                                        startActivity(intent);
                                    }
                                    // This screen is finished explicitly before returning, unlike
                                    // the matching branch in loginEventListener.
                                    finish();
                                    return;
                                } else {
                                    intent.putExtra("MyFragment", "MyFragment");
                                    intent.setClass(LoginMobileActivity.this, HomeActivity.class);
                                }
                                // As in login, the HomeActivity intent with MyFragment starts only
                                // when no current activity is reported; otherwise all activities
                                // are finished. Either way this screen then finishes.
                                if (MainApplication.getCurrentActivity() == null) {
                                    startActivity(intent);
                                } else {
                                    MainApplication.finishAllActivities();
                                }
                                finish();
                            }
                        } else {
                            loadingDialog.dismiss();
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(SessionResponse response) {
                        handleSessionResponse(response);
                    }
                }).build().execute();
    }

    /**
     * Performs the phone-and-password login. It is called from the submit button
     * after its 500 ms delay.
     */
    private void loginWithPhone() {
        String username = phoneNumInput.getText().toString();
        String password = phonePwdInput.getText().toString();
        // The empty-input toast appears only when both fields are blank. If just one is blank, the
        // request is still sent.
        if (TextFormatter.isBlank(username) && TextFormatter.isBlank(password)) {
            ToastUtil.showResToast(R.string.input_null);
            loadingDialog.dismiss();
        } else {
            MobileLoginRequest request = new MobileLoginRequest();
            // MainApplication.enabled selects nested mobile[...] keys or flat keys. The country
            // code is 86 in both forms.
            if (MainApplication.enabled) {
                request.addParams("mobile[country_code]", "86");
                request.addParams("mobile[phone_number]", username);
                request.addParams("mobile[password]", password);
            } else {
                request.addParams("country_code", "86");
                request.addParams("phone_number", username);
                request.addParams("password", password);
            }
            new RequestLogic.Builder()
                    .setTaskId("mobile_login")
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<SessionResponse>() {
                        protected void handleSessionResponse(SessionResponse response) {
                            if (response.respCode == 0) {
                                loadingDialog.dismiss();
                                UserPreferences.getInstance().saveSession(response);
                                ToastUtil.showResToast(R.string.login_success);
                                Intent intent = new Intent();
                                if (MainApplication.enabled) {
                                    // In this mode, a reported current activity means all
                                    // activities are finished and nothing new is started. Only
                                    // when none is reported are HomeActivity or LandingActivity
                                    // opened, chosen by last space as in the third-party flow.
                                    if (MainApplication.getCurrentActivity() != null) {
                                        MainApplication.finishAllActivities();
                                        return;
                                    } else {
                                        Space lastSpace = response.last_space;
                                        if (lastSpace == null) {
                                            lastSpace = UserPreferences.getInstance().getLastSpace();
                                        }
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        if (lastSpace != null) {
                                            intent.setClass(LoginMobileActivity.this, HomeActivity.class);
                                            intent.putExtra("intent_space", lastSpace);
                                            startActivity(intent);
                                        } else {
                                            intent.setClass(LoginMobileActivity.this, LandingActivity.class);
                                            startActivity(intent);
                                        }
                                        return;
                                    }
                                } else {
                                    // Without enabled, HomeActivity opens without the MyFragment
                                    // extra, and only when no current activity is reported.
                                    intent.setClass(LoginMobileActivity.this, HomeActivity.class);
                                }
                                if (MainApplication.getCurrentActivity() == null) {
                                    startActivity(intent);
                                } else {
                                    MainApplication.finishAllActivities();
                                }
                            } else {
                                loadingDialog.dismiss();
                                ErrorMessages.handleError(response.respError.code);
                            }
                        }

                        @Override
                        protected void onResponse(SessionResponse response) {
                            handleSessionResponse(response);
                        }
                    }).build().execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_login_mobile);
        getThemeColor();
        Drawable bottomDrawable = getBottomTabBackground();
        String phoneNum = getIntent().getStringExtra("intent_phone_num");
        String pwd = getIntent().getStringExtra("intent_phone_pwd");
        loadingDialog = new LoadingDialog(this);
        loadingDialog.enableCancel(true);
        phoneNumInput = (EditText) findViewById(R.id.login_phone_num);
        phonePwdInput = (EditText) findViewById(R.id.login_phone_pwd);
        MyButton commitBtn = (MyButton) findViewById(R.id.btn_login_submit);
        commitBtn.setBackgroundDrawable(bottomDrawable);

        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.login);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setToolbarMenu(toolbar, R.menu.menu_register, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The register menu item passes null, which routeUnboundAccount treats as phone
                // registration with no third-party data.
                routeUnboundAccount(null);
                return true;
            }
        });

        View slider = findViewById(R.id.slider);
        RelativeLayout wxLayout = (RelativeLayout) findViewById(R.id.login_wx);
        RelativeLayout wbLayout = (RelativeLayout) findViewById(R.id.login_wb);
        wxLayout.setOnClickListener(thirdPartyClickListener);
        wbLayout.setOnClickListener(thirdPartyClickListener);
        findViewById(R.id.login_mobile_find_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginMobileActivity.this, AuthCodeActivity.class);
                intent.putExtra("intent_reset_pwd", true);
                startActivity(intent);
            }
        });
        // Prefills the fields from intent extras. setSelection puts the cursor after the text, and
        // a supplied password also takes focus.
        if (!TextFormatter.isBlank(phoneNum)) {
            phoneNumInput.setText(phoneNum);
            phoneNumInput.setSelection(phoneNumInput.getText().length());
        }
        if (!TextFormatter.isBlank(pwd)) {
            phonePwdInput.setText(pwd);
            phonePwdInput.setSelection(phonePwdInput.getText().length());
            phonePwdInput.requestFocus();
        }
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.show();
                // The dialog is shown at once, and loginWithPhone runs 500 ms later on this
                // thread's Looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loginWithPhone();
                    }
                }, 500);
            }
        });
        // This stays paired with the unregister in onDestroy, so third-party login events stop
        // reaching this screen once it is destroyed.
        EventBus.getInstance().register(loginEventListener);

        // login_home_log is visible only when isIndependent() returns true.
        if (isIndependent()) {
            findViewById(R.id.login_home_log).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.login_home_log).setVisibility(View.GONE);
        }
        RelativeLayout loginLayout = (RelativeLayout) findViewById(R.id.wx_wb_layout);
        boolean wbFlag = MainApplication.getInstance().isWeiboLogin();
        boolean wxFlag = MainApplication.getInstance().isWechatLogin();
        // Hiding one provider also hides the slider and centers the other entry. For example,
        // wxFlag false and wbFlag true leaves only wbLayout, centered, with the container still
        // visible.
        if (!wxFlag) {
            wxLayout.setVisibility(View.GONE);
            slider.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wbLayout.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        if (!wbFlag) {
            wbLayout.setVisibility(View.GONE);
            slider.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wxLayout.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        // The whole third-party container is hidden only when both entries ended up hidden.
        if (wxLayout.getVisibility() == View.GONE
                && wbLayout.getVisibility() == View.GONE) {
            loginLayout.setVisibility(View.GONE);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no login event is handled during teardown.
        EventBus.getInstance().unregister(loginEventListener);
        super.onDestroy();
    }

}
