/*
 * Sets a new password for the phone number passed in the intent, checking the two entries on the
 * device before sending a reset request. On success it opens the mobile login screen when no token
 * is stored; when a token is stored, it posts an empty event and restarts HomeActivity in a
 * cleared task. Server errors are passed to ErrorMessages.handleError.
 */
package com.calmevel.morespace.ui.function.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.EmptyEvent;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.ResetPwdRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.views.MyButton;
import com.calmevel.morespace.views.SoleToolbar;

public class ResetPwdActivity extends BaseActivity {
    private EditText pwdInput, pwdAgainInput;
    /**
     * Read from the intent and sent as phone_number in the reset request; it stays null if the
     * extra is missing.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_reset_pwd);
        getThemeColor();
        Drawable drawable = getBottomTabBackground();

        phoneNumber = getIntent().getStringExtra("intent_phone_num");

        pwdInput = (EditText) findViewById(R.id.reset_pwd_pwd);
        pwdAgainInput = (EditText) findViewById(R.id.reset_pwd_pwd_again);
        MyButton resetButton = (MyButton) findViewById(R.id.reset_pwd_submit);
        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundEmpty();
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        resetButton.setBackgroundDrawable(drawable);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    private void resetPassword() {

        String pwd = pwdInput.getText().toString();
        String pwdAgain = pwdAgainInput.getText().toString();

        // Only both fields blank gives the empty-input message; if just one is blank the mismatch
        // check catches it, so "" and "abc" report pwd_not_equal.
        if (TextFormatter.isBlank(pwd) && TextFormatter.isBlank(pwdAgain)) {
            ToastUtil.showResToast(R.string.input_null);
            return;
        }
        if (!pwd.equals(pwdAgain)) {
            ToastUtil.showResToast(R.string.pwd_not_equal);
        } else if (pwdAgain.length() < 6) {
            ToastUtil.showResToast(R.string.pwd_is_less);
        } else if (pwdAgain.length() > 16) {
            ToastUtil.showResToast(R.string.pwd_is_more);
        } else {
            ResetPwdRequest resetPwdRequest = new ResetPwdRequest();
            resetPwdRequest.addParams("phone_number",phoneNumber);
            resetPwdRequest.addParams("new_password",pwd);
            RequestLogic requestLogic = new RequestLogic.Builder()
                    .setTaskId("reset_password ")
                    .setRequest(resetPwdRequest)
                    .setListener(new KoalaTaskListener<GeneralResponse>() {
                        @Override
                        protected void onResponse(GeneralResponse response) {
                           handleResponse(response);
                        }

                        protected void handleResponse(GeneralResponse resetPwdResponse){
                            if(resetPwdResponse.respCode == 0){
                                ToastUtil.showResToast(R.string.reset_pwd_success);
                                // With no stored token the flow goes to the mobile login screen;
                                // otherwise the event is posted first, then HomeActivity is
                                // relaunched with the back stack cleared.
                                if (UserPreferences.getInstance().getToken() == null) {
                                    Intent intent = new Intent();
                                    intent.setClass(ResetPwdActivity.this, LoginMobileActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    EventBus.getInstance().post(new EmptyEvent());
                                    Intent intent = new Intent();
                                    intent.setClass(ResetPwdActivity.this, HomeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            }else {
                                // No dialog is open here, so a failure only hands the error code
                                // to ErrorMessages.
                                ErrorMessages.handleError(resetPwdResponse.respError.code);
                            }
                        }
                    })
                    .build();
            requestLogic.execute();
        }
    }
}
