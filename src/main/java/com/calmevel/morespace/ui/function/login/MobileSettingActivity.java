/*
 * Shows the user's avatar and phone number from the stored session and lets the user change the
 * phone number or the password. Changing the password opens AuthCodeActivity in reset mode with
 * the session's phone number. Changing the number uses a dialog. Its code button requests an sms
 * code and starts a countdown on success, and its confirm button verifies the code and then calls
 * AccountBindingHelper.changePhoneNumber. Between onCreate and onDestroy, a UserInfoEvent on the
 * EventBus makes the screen reread the session.
 */
package com.calmevel.morespace.ui.function.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.VerificationCodeRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.ui.fragment.me.UserInfoEvent;
import com.calmevel.morespace.util.CodeCountDownTimer;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.MyButton;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 手机号和密码的设置
 */
public class MobileSettingActivity extends BaseActivity {

    /**
     * refreshFromSession fills the avatar and phone views from the UserPreferences session, once
     * in onCreate and again on each UserInfoEvent.
     */
    private SimpleDraweeView avatarView;

    private MyTextView phoneNumView;

    /**
     * Routes the two buttons by view id. Any other id does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_change_phone_num:
                    showChangePhoneDialog();
                    break;
                case R.id.btn_change_pwd:
                    Intent intent = new Intent();
                    intent.setClass(MobileSettingActivity.this, AuthCodeActivity.class);
                    intent.putExtra("intent_reset_pwd", true);
                    // The reset screen receives the current session's phone number, so a session
                    // must already be stored when this button is used.
                    intent.putExtra("intent_phone_num", UserPreferences.getInstance().getSession().phone_number);
                    startActivity(intent);
                    break;

            }
        }
    };

    /**
     * Rereads the session into the views whenever a UserInfoEvent arrives.
     */
    Subscriber<UserInfoEvent> profileChangedListener = new Subscriber<UserInfoEvent>() {
        @Override
        public void onEvent(UserInfoEvent event) {
            refreshFromSession();
        }
    };

    //发送验证码
    private void sendVerificationCode(final String phoneNum, final MyTextView codeButton) {
        // A blank number only shows a toast. No request is sent and no countdown starts.
        if (TextFormatter.isBlank(phoneNum)) {
            ToastUtil.showResToast(R.string.phone_is_empty);
        } else {
            // The request built with 0 asks for a code to be sent to the typed number, with method
            // sms and reason change_phone_number.
            VerificationCodeRequest request = new VerificationCodeRequest(0);
            request.addParams("phone_number", phoneNum);
            request.addParams("method", "sms");
            request.addParams("reason", "change_phone_number");
            new RequestLogic.Builder()
                    .setTaskId("Verification_get_code")
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<GeneralResponse>() {
                        protected void handleGeneralResponse(GeneralResponse response) {
                            if (response.respCode == 0) {
                                // The countdown starts on codeButton only after the server accepts
                                // the send, with values 60000 and 1000 ms.
                                CodeCountDownTimer timer = new CodeCountDownTimer(codeButton, 60000L, 1000L, R.color.focus);
                                timer.start();
                            } else {
                                ErrorMessages.handleError(response.respError.code);
                            }
                        }

                        @Override
                        protected void onResponse(GeneralResponse response) {
                            handleGeneralResponse(response);
                        }
                    }).build().execute();
        }
    }

    /**
     * Verifies the typed code for the new number using the request built with 1 and the same
     * reason. AccountBindingHelper.changePhoneNumber is called with that number only on success.
     */
    private void verifyCodeAndChangePhone(final String phoneNum, String authCode, String pwd) {
        VerificationCodeRequest request = new VerificationCodeRequest(1);
        request.addParams("phone_number", phoneNum);
        request.addParams("code", authCode);
        request.addParams("reason", "change_phone_number");
        new RequestLogic.Builder()
                .setTaskId("Verification_verify_code")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleGeneralResponse(GeneralResponse response) {
                        if (response.respCode == 0) {
                            AccountBindingHelper.changePhoneNumber(phoneNum);
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(GeneralResponse response) {
                        handleGeneralResponse(response);
                    }
                }).build().execute();
    }

    private void refreshFromSession() {
        SessionResponse response = UserPreferences.getInstance().getSession();
        // The avatar URL gets the resize parameter that buildImageResizeParam derives from
        // avatarView appended. This needs a stored session with a non-null avatar.
        avatarView.setImageURI(response.avatar.url + TextFormatter.buildImageResizeParam(avatarView));
        phoneNumView.setText(response.phone_number);
    }

    private void showChangePhoneDialog() {
        // Reuses the bind-mobile layout as the dialog body.
        View changePhoneDialog = getLayoutInflater().inflate(R.layout.layout_bind_mobile,
                (ViewGroup) findViewById(R.id.layout_bind_mobile));
        final EditText phoneInput = (EditText) changePhoneDialog.findViewById(R.id.bind_phone);
        final EditText codeInput = (EditText) changePhoneDialog.findViewById(R.id.bind_phone_code);
        final EditText pwdInput = (EditText) changePhoneDialog.findViewById(R.id.bind_phone_pwd);
        FrameLayout layPwd = (FrameLayout) changePhoneDialog.findViewById(R.id.layout_password);
        final MyTextView codeButton = (MyTextView) changePhoneDialog.findViewById(R.id.bind_phone_code_btn);
        // The password row of that layout is hidden, so pwdInput normally stays empty.
        layPwd.setVisibility(View.GONE);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode(phoneInput.getText().toString(), codeButton);
            }
        });

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.action_update_phone)
                .setView(changePhoneDialog)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Field values are read when confirm is clicked, not when the dialog is
                        // built.
                        verifyCodeAndChangePhone(phoneInput.getText().toString(),
                                codeInput.getText().toString(), pwdInput.getText().toString());
                    }
                })
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    // Back does nothing beyond the dialog's own dismissal.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.mipmap.ic_launcher);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbund);
        avatarView = (SimpleDraweeView) findViewById(R.id.unbund_my_avatar);
        phoneNumView = (MyTextView) findViewById(R.id.tv_unbind_phone_num);

        MyButton btnChangeNum = (MyButton) findViewById(R.id.btn_change_phone_num);
        MyButton btnChangePwd = (MyButton) findViewById(R.id.btn_change_pwd);

        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_mobile);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The views are filled before the listeners are attached, so the first display comes from
        // the session already saved.
        refreshFromSession();

        btnChangePwd.setOnClickListener(clickListener);
        btnChangeNum.setOnClickListener(clickListener);

        // Paired with the unregister in onDestroy, so a destroyed screen no longer refreshes.
        EventBus.getInstance().register(profileChangedListener);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(profileChangedListener);
        super.onDestroy();
    }
}
