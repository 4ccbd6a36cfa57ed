/*
 * Drives the SMS verification-code step for either registration or password reset, chosen by the
 * intent_reset_pwd extra read in onCreate. onCreate takes the phone, password and invitation code
 * from the intent and wires the views. Outside reset mode it also starts the countdown on the code
 * button at once. The code button requests a code for the typed phone, and the submit button shows
 * a loading dialog and, half a second later, sends the typed code for verification. A verified
 * code leads either to ModifyNicknameActivity carrying a freshly built registration request, or to
 * ResetPwdActivity with the phone, after which this screen finishes.
 */
package com.calmevel.morespace.ui.function.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.RegistrationsRequest;
import com.calmevel.morespace.network.request.VerificationCodeRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.VerifyCodeResponse;
import com.calmevel.morespace.util.CodeCountDownTimer;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.MyButton;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;

public class AuthCodeActivity extends BaseActivity {

  /**
   * Selects the reason sent with both requests, the screen opened after a successful verification,
   * and whether a prefilled phone gets locked.
   */
  private boolean resetPwd;
  /**
   * Reassigned from the phone field before every request, so the intent value only seeds the
   * field.
   */
  private String phone;
  /**
   * password and invitationCode come only from the intent and are read only by
   * buildRegistrationRequest.
   */
  private String password;
  private String invitationCode;
  private EditText phoneInput;
  private EditText authCodeInput;
  private MyTextView getCodeButton;
  private LoadingDialog loadingDialog;
  /**
   * Set in onCreate outside reset mode and replaced by each successful code request, so in reset
   * mode it stays null until the first request succeeds.
   */
  private CodeCountDownTimer countDownTimer;

  /**
   * A blank phone only shows a toast and sends nothing. Otherwise the reason is reset_password or
   * registration per resetPwd. A reply with respCode 0 makes the button visible and starts a new
   * countdown; any other respCode is passed to ErrorMessages.
   */
  private void requestAuthCode() {
    phone = phoneInput.getText().toString();
    if (TextFormatter.isBlank(phone)) {
      ToastUtil.showResToast(R.string.phone_is_empty);
    } else {
      VerificationCodeRequest request = new VerificationCodeRequest(0);
      request.addParams("phone_number", phone);
      request.addParams("method", "sms");
      if (resetPwd) {
        request.addParams("reason", "reset_password");
      } else {
        request.addParams("reason", "registration");
      }
      new RequestLogic.Builder()
          .setTaskId("Verification_get_code").setRequest(request)
          .setListener(new KoalaTaskListener<GeneralResponse>() {

            @Override
            protected void onResponse(GeneralResponse response) {
              handleResponse(response);
            }

            protected void handleResponse(GeneralResponse response) {
              if (response.respCode == 0) {
                getCodeButton.setVisibility(View.VISIBLE);
                countDownTimer = new CodeCountDownTimer(getCodeButton, 60000,
                    1000, R.color.focus);
                countDownTimer.start();
              } else {
                ErrorMessages.handleError(response.respError.code);
              }
            }
          })
          .build().execute();
    }
  }

  /**
   * Runs after the submit tap has already shown loadingDialog, so each branch here that ends the
   * attempt dismisses it: a blank code, a zero respCode and a non-zero one.
   */
  private void verifyAuthCode() {
    phone = phoneInput.getText().toString();
    String code = authCodeInput.getText().toString();
    // Only the code is checked for blank; the phone is sent as typed.
    if (TextFormatter.isBlank(code)) {
      loadingDialog.dismiss();
      ToastUtil.showResToast(R.string.auth_code_is_empty);
    } else {
      VerificationCodeRequest request = new VerificationCodeRequest(1);
      request.addParams("phone_number", phone);
      request.addParams("code", code);
      if (resetPwd) {
        request.addParams("reason", "reset_password");
      } else {
        request.addParams("reason", "registration");
      }
      new RequestLogic.Builder()
          .setTaskId("Verification_verify_code").setRequest(request)
          .setListener(new KoalaTaskListener<VerifyCodeResponse>() {

            @Override
            protected void onResponse(VerifyCodeResponse response) {
              handleResponse(response);
            }

            protected void handleResponse(VerifyCodeResponse response) {
              if (response.respCode == 0) {
                loadingDialog.dismiss();
                // the timer only exists once a code has been requested
                if (countDownTimer != null) {
                  countDownTimer.cancel();
                  // After cancel stops further ticks, onFinish is called directly so its
                  // end-of-countdown handling of the button runs now instead of never.
                  countDownTimer.onFinish();
                }
                // respCode 0 only means the call succeeded; verified says whether the code
                // matched, and false keeps the user here with an auth_code_fail toast.
                if (response.verified) {
                  if (!resetPwd) {
                    Intent intent = new Intent();
                    intent.setClass(getApplication(), ModifyNicknameActivity.class);
                    // The registration request is built at this moment from the current phone
                    // field and the intent password, and travels as an extra; this screen stays on
                    // the back stack.
                    intent.putExtra("intent_register_type", buildRegistrationRequest());
                    startActivity(intent);
                  } else {
                    Intent intent = new Intent();
                    intent.setClass(getApplication(), ResetPwdActivity.class);
                    intent.putExtra("intent_phone_num", phone);
                    startActivity(intent);
                    // Only the reset path finishes this screen, so going back from
                    // ResetPwdActivity skips it.
                    finish();
                  }
                } else {
                  ToastUtil.showResToast(R.string.auth_code_fail);
                }
              } else {
                loadingDialog.dismiss();
                ErrorMessages.handleError(response.respError.code);
              }
            }
          })
          .build().execute();
    }
  }

  //注册时 先需要给个注册请求
  private RegistrationsRequest buildRegistrationRequest() {
    // The phone is read from the field again rather than from the phone field of the class.
    // MainApplication.enabled switches between nested keys such as mobile[phone_number] and flat
    // keys such as phone_number. invitation_code is added only when the intent supplied a
    // non-blank one.
    phone = phoneInput.getText().toString();
    RegistrationsRequest registrationRequest = new RegistrationsRequest(0);
    if (MainApplication.enabled) {
      registrationRequest.addParams("mobile[phone_number]", phone);
      registrationRequest.addParams("mobile[password]", password);
    } else {
      registrationRequest.addParams("phone_number", phone);
      registrationRequest.addParams("password", password);
    }
    if (!TextFormatter.isBlank(invitationCode)) {
      registrationRequest.addParams("invitation_code", invitationCode);
    }
    return registrationRequest;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MainApplication.addActivity(this);
    setContentView(R.layout.activity_auth_code);
    getThemeColor();
    Drawable bottomTabDrawable = getBottomTabBackground();

    resetPwd = getIntent().getBooleanExtra("intent_reset_pwd", false);
    phone = getIntent().getStringExtra("intent_phone_num");
    password = getIntent().getStringExtra("intent_phone_pwd");
    invitationCode = getIntent().getStringExtra("intent_invitation");
    loadingDialog = new LoadingDialog(this);
    SoleToolbar soleToolbar = (SoleToolbar) findViewById(R.id.toolbar);
    soleToolbar.setBackgroundEmpty();
    soleToolbar.setNavigationIcon(R.mipmap.icon_back);
    soleToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AuthCodeActivity.this.finish();
      }
    });

    phoneInput = (EditText) findViewById(R.id.auth_phone_num);
    authCodeInput = (EditText) findViewById(R.id.auth_phone_code);

    getCodeButton = (MyTextView) findViewById(R.id.auth_get_auth_code);
    // A prefilled phone moves focus straight to the code field.
    if (!TextFormatter.isBlank(phone)) {
      phoneInput.setText(phone);
      authCodeInput.requestFocus();
    }
    // In reset mode a prefilled phone is locked, so the number verified is the one handed to
    // ResetPwdActivity. In registration mode the countdown starts here without any request from
    // this screen.
    if (resetPwd) {
      if (!TextFormatter.isBlank(phone)) {
        phoneInput.setFocusable(false);
        phoneInput.setEnabled(false);
      }
    } else {
      getCodeButton.setVisibility(View.VISIBLE);
      countDownTimer = new CodeCountDownTimer(getCodeButton, 60000,
          1000, R.color.focus);
      countDownTimer.start();
    }

    getCodeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestAuthCode();
      }
    });
    MyButton nextStep = (MyButton) findViewById(R.id.btn_auth_submit);
    nextStep.setBackgroundDrawable(bottomTabDrawable);
    nextStep.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        loadingDialog.show();
        // The dialog is up before verifyAuthCode runs 500 ms later; each extra tap within that
        // window posts another call.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            verifyAuthCode();
          }
        }, 500);
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Stops the timer so it no longer updates the button after the activity is gone.
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    super.onDestroy();
  }
}
