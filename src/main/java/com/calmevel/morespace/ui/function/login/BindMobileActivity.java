/*
 * Verifies a phone number by SMS code, either to bind a mobile to an existing session or for
 * registration, depending on whether a SessionResponse arrived in the intent. onCreate unpacks the
 * session, a prebuilt RegistrationsRequest and a header image URL. It also wires the views and
 * links the service agreement text to a web page. The code button requests a code and starts the
 * countdown on success, while the submit button shows a loading dialog and verifies the typed code
 * half a second later. Once the code is verified, everything received is forwarded to
 * ModifyNicknameActivity together with the phone, and this screen stays on the back stack.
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
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.RegistrationsRequest;
import com.calmevel.morespace.network.request.VerificationCodeRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.VerifyCodeResponse;
import com.calmevel.morespace.ui.function.web.WebViewActivity;
import com.calmevel.morespace.util.CodeCountDownTimer;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.MyButton;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;

public class BindMobileActivity extends BaseActivity {

  /**
   * Received from the intent and passed on unchanged to ModifyNicknameActivity.
   */
  private String wxHeaderUrl;
  private EditText phoneInput;
  private EditText authCodeInput;
  private MyTextView getCodeButton;
  /**
   * Null means registration; non-null switches both requests to bind_mobile and adds its access
   * token as an Authorization header.
   */
  private SessionResponse session;
  private String phone;
  private LoadingDialog loadingDialog;
  /**
   * Read from the intent and forwarded untouched; this screen never adds parameters to it.
   */
  private RegistrationsRequest registrationRequest;
  /**
   * Null until the first successful code request, since onCreate never starts a countdown here.
   */
  private CodeCountDownTimer countDownTimer;

  /**
   * A blank phone only shows a toast. With a session, the header value is "token " followed by the
   * session's token, for example token abc. Without a session, the request uses the registration
   * reason. A reply with respCode 0 starts a new countdown on the button, and other codes go to
   * ErrorMessages.
   */
  private void requestAuthCode() {
    phone = phoneInput.getText().toString();
    if (TextFormatter.isBlank(phone)) {
      ToastUtil.showResToast(R.string.phone_is_empty);
    } else {
      VerificationCodeRequest request = new VerificationCodeRequest(0);
      request.addParams("phone_number", phone);
      request.addParams("method", "sms");
      if (session != null) {
        request.addHeaders("Authorization", "token " + session.access_token.token);
        request.addParams("reason", "bind_mobile");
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
   * Called 500 ms after the submit tap shows loadingDialog, and each branch that ends the attempt
   * dismisses it. The session check mirrors requestAuthCode, so both calls carry the same reason
   * and header.
   */
  private void verifyAuthCode() {
    phone = phoneInput.getText().toString();
    String code = authCodeInput.getText().toString();
    if (TextFormatter.isBlank(code)) {
      loadingDialog.dismiss();
      ToastUtil.showResToast(R.string.auth_code_is_empty);
    } else {
      VerificationCodeRequest request = new VerificationCodeRequest(1);
      request.addParams("phone_number", phone);
      request.addParams("code", code);
      if (session != null) {
        request.addHeaders("Authorization", "token " + session.access_token.token);
        request.addParams("reason", "bind_mobile");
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
                  // Called directly after cancel so the end-of-countdown handling of the button
                  // runs immediately.
                  countDownTimer.onFinish();
                }
                // A false verified flag with respCode 0 keeps the user here with an auth_code_fail
                // toast.
                if (response.verified) {
                  Intent intent = new Intent();
                  intent.setClass(getApplication(), ModifyNicknameActivity.class);
                  // The registration data, header URL, session and verified phone are all
                  // forwarded for the next screen; this activity is not finished.
                  intent.putExtra("intent_register_type", registrationRequest);
                  intent.putExtra("intent_wx_header_url", wxHeaderUrl);
                  intent.putExtra("intent_session", session);
                  intent.putExtra("intent_phone_num", phone);
                  startActivity(intent);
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


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MainApplication.addActivity(this);
    setContentView(R.layout.activity_bind_mobile);
    // Kept to tint the service agreement text further down.
    int themeColor = getThemeColor();
    Drawable bottomTabDrawable = getBottomTabBackground();
    // Both extras are read with getSerializableExtra and cast, so a missing extra leaves the field
    // null.
    session = (SessionResponse) getIntent().getSerializableExtra("intent_session");
    registrationRequest = (RegistrationsRequest) getIntent()
        .getSerializableExtra("intent_register_type");
    wxHeaderUrl = getIntent().getStringExtra("intent_wx_header_url");
    loadingDialog = new LoadingDialog(this);
    SoleToolbar soleToolbar = (SoleToolbar) findViewById(R.id.toolbar);
    soleToolbar.setBackgroundEmpty();
    soleToolbar.setNavigationIcon(R.mipmap.icon_back);
    soleToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BindMobileActivity.this.finish();
      }
    });
    phoneInput = (EditText) findViewById(R.id.bind_mobile_phone_num);
    authCodeInput = (EditText) findViewById(R.id.bind_mobile_auth_code);
    getCodeButton = (MyTextView) findViewById(R.id.bind_mobile_get_auth_code);
    getCodeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestAuthCode();
      }
    });
    MyButton remindButton = (MyButton) findViewById(R.id.bind_mobile_submit);
    remindButton.setBackgroundDrawable(bottomTabDrawable);
    remindButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadingDialog.show();
        // Posting lets the dialog show before verification starts; taps during the 500 ms each
        // post their own call.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            verifyAuthCode();
          }
        }, 500);
      }
    });

    MyTextView textView = (MyTextView) findViewById(R.id.service_agreement);
    textView.setTextColor(themeColor);
    textView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(BindMobileActivity.this, WebViewActivity.class);
        intent.putExtra("intent_toolbar_titile",
            getString(R.string.service_info));
        // The agreement page is the share host with /privacy appended, shown in WebViewActivity
        // under the service_info title.
        intent.putExtra("intent_web_url",
            NetworkConstants.getInstance().getShareHost() + "/privacy");
        startActivity(intent);
      }
    });

  }

  @Override
  protected void onDestroy() {
    // Cancels any running countdown so it stops updating the button once the activity is
    // destroyed.
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    super.onDestroy();
  }

}
