/*
 * Lets a user type an invitation code. Every text change resets the field and info styling. When
 * the text is exactly 6 characters, a server check is scheduled 250 ms later. An available code
 * shows success and opens registration with that code; an unavailable code highlights the field
 * and shows a warning. On each resume, if any of the listed permissions is missing, the
 * permissions screen is launched with request code 0, and a result code of 1 from it finishes this
 * screen.
 */
package com.calmevel.morespace.controller;

import android.Manifest.permission;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.CheckInvitationRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.CheckInvitationResponse;
import com.calmevel.morespace.ui.function.login.LoginMobileActivity;
import com.calmevel.morespace.ui.function.login.UserRegisterActivity;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.PermissionChecker;
import com.calmevel.morespace.views.MyTextView;

public class InvitationActivity extends BaseActivity {
    /**
     * Holds the result of the latest check and is set to false after a server error.
     */
    private boolean codeAvailable;
    private EditText codeInput;
    private MyTextView infoText;
    private PermissionChecker permissionHelper;

    /**
     * Checked on every onResume; if even one of the three is not granted, PermissionsActivity is
     * launched.
     */
    static final String[] permissions = new String[]{
            permission.READ_EXTERNAL_STORAGE,
            permission.CAMERA,
            permission.RECORD_AUDIO,
    };
    TextWatcher codeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // DO NOTHING
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final String code = codeInput.getText().toString();
            codeInput.setBackground(getResources().getDrawable(R.drawable.private_letter_edit_bg));
            infoText.setTextColor(getResources().getColor(R.color.gray));
            // Only a length of exactly 6 triggers a check; 5 or 7 characters show the prompt
            // again. The code is captured when the text changes, so the delayed check uses that
            // value even if the field is edited during the 250 ms. Each time the text reaches 6
            // characters, a new check is posted.
            if (code.length() == 6) {
                infoText.setText(R.string.invitation_check);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkCode(code);
                    }
                }, 250);
            } else {
                infoText.setText(R.string.input_invitation);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // DO NOTHING
        }
    };

    private void openRegister(String code){
        Intent intent = new Intent();
        intent.setClass(this, UserRegisterActivity.class);
        intent.putExtra("intent_invitation", code);
        startActivity(intent);
    }

    private void checkCode(final String code) {
        CheckInvitationRequest request = new CheckInvitationRequest();
        request.addParams("code", code);
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("checkInvitationCode")
                .setListener(new KoalaTaskListener<CheckInvitationResponse>() {
                    protected void handleResponse(CheckInvitationResponse response) {
                        if (response.respCode == 0) {
                            codeAvailable = response.available;
                            if (codeAvailable) {
                                infoText.setText(R.string.invitation_success);
                                // The accepted code becomes the field hint, and registration opens
                                // with it under "intent_invitation"; this activity stays in the
                                // back stack.
                                codeInput.setHint(code);
                                openRegister(code);

                            } else {
                                // For an unavailable code, the field background and the info
                                // colour are set here; the next text change resets both.
                                codeInput.setBackground(getResources().getDrawable(R.drawable.invitation_select_bg));
                                infoText.setTextColor(getResources().getColor(R.color.focus));
                                infoText.setText(R.string.invitation_unavailable);
                            }
                        } else {
                            // The info text keeps showing the checking message here, because only
                            // the available and unavailable branches replace it.
                            ErrorMessages.handleError(response.respError.code);
                            codeAvailable = false;
                        }

                    }

                    @Override
                    protected void onResponse(CheckInvitationResponse response) {
                        handleResponse(response);
                    }
                })
                .build()
                .execute();
    }
    private void openPermissions(){
        PermissionsActivity.launch(this, 0, permissions);
    };

    private void openLogin(){
        Intent intent = new Intent();
        intent.setClass(this, LoginMobileActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //请求权限 返回
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the launch in openPermissions, and a result code of 1 finishes
        // this screen. Any other result falls through, and onResume asks again if permissions are
        // still missing.
        if (requestCode == 0 && resultCode == 1) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity registers itself with MainApplication.addActivity before its layout is set.
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_invitation);

        permissionHelper = new PermissionChecker(this);
        codeInput = (EditText) findViewById(R.id.et_my_invitation);
        infoText = (MyTextView) findViewById(R.id.tv_invitation_info);
        codeInput.addTextChangedListener(codeTextWatcher);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.login_home_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after returning from the permissions screen, so it relaunches that
        // screen for as long as any permission is missing.
        if (permissionHelper.lacksAnyPermission(permissions)) {
            openPermissions();
        }
    }
}
