/*
 * Edits the username, checking it locally and then with the server before saving. saveName
 * enforces a 2 to 15 character length and sends nothing when the text matches the cached session.
 * Otherwise validateNickname asks the server whether the name is acceptable and, only when it is,
 * chains into updateUsername. A successful update broadcasts the returned session as a
 * UserInfoEvent and closes the screen. Each failure shows a message or runs the error handling and
 * keeps the screen open.
 */
package com.calmevel.morespace.ui.fragment.me;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.NicknameRequest;
import com.calmevel.morespace.network.request.UpdateUserInfoRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.NicknameResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;

public class MyProfileNameActivity extends BaseActivity {
    private EditText nameInput;
    private LoadingDialog loadingDialog;
    /**
     * Holds either the local length message or the server's rejection reason, and is cleared on
     * the next edit.
     */
    private MyTextView infoText;

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            infoText.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void validateNickname(final String nickname) {
        // The dialog shown here stays up through updateUsername. It is dismissed only in the
        // invalid branch below or at the end of updateUsername. When respCode is not 0, the error
        // branch dismisses it.
        loadingDialog.show();
        NicknameRequest request = new NicknameRequest();
        request.addParams("username", nickname);
        KoalaTaskListener listener = new KoalaTaskListener<NicknameResponse>() {
            // respCode tells whether the request itself succeeded, while validate tells whether
            // the name is accepted. A rejected name shows the message looked up by "username_"
            // joined with the response code, for example username_3 for a code of 3.
            protected void onNicknameResponse(NicknameResponse response) {
                if (response.respCode == 0) {
                    if (response.validate == true){
                        updateUsername(nickname);
                    } else {
                        loadingDialog.dismiss();
                        infoText.setText(ErrorMessages.getErrorMessage("username_" + response.code));
                    }
                } else {
                    ErrorMessages.handleError(response.respError.code);
                    loadingDialog.dismiss();
                }
            }

            @Override
            protected void onResponse(NicknameResponse response) {
                onNicknameResponse(response);
            }
        };
        new RequestLogic.Builder()
                .setTaskId("validates_nickname")
                .setRequest(request)
                .setListener(listener)
                .build()
                .execute();
    }

    /**
     * Sends the accepted name and relies on the caller having already shown the loading dialog.
     */
    private void updateUsername(final String username) {

        UpdateUserInfoRequest request = new UpdateUserInfoRequest(true);
        request.addParams("username", username);
        KoalaTaskListener listener = new KoalaTaskListener<SessionResponse>() {
            protected void onSessionResponse(SessionResponse response) {
                if (response.respCode == 0) {
                    // The server's session is posted so the profile list redraws its username row
                    // before this screen closes.
                    EventBus.getInstance().post(new UserInfoEvent(response));
                    loadingDialog.dismiss();
                    finish();
                } else {
                    ErrorMessages.handleError(response.respError.code);
                    loadingDialog.dismiss();
                }

            }

            @Override
            protected void onResponse(SessionResponse response) {
                onSessionResponse(response);
            }
        };
        new RequestLogic.Builder()
                .setTaskId("user")
                .setRequest(request)
                .setListener(listener)
                .build()
                .execute();
    }

    private void saveName() {
        String text = nameInput.getText().toString();
        // Length counts chars with both ends inclusive: "ab" and a 15-character name pass, while
        // "a" or 16 characters show the limit message and send nothing.
        if (text.length() >= 2 && text.length() <= 15) {
            SessionResponse session = UserPreferences.getInstance().getCurrentSession(true);
            // An unchanged name closes the screen with no server round trip.
            if (text.equals(session.username)) {
                finish();
            } else {
                validateNickname(text);
            }
        } else {
            infoText.setText(R.string.input_nickname_limit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_name);
        // The name from the profile list's username row; a blank value leaves the field empty.
        String userName = (String) getIntent().getStringExtra("intent_userName");

        loadingDialog = new LoadingDialog(this);
        final SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.username);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        infoText = (MyTextView) findViewById(R.id.input_name_info);
        nameInput = (EditText) findViewById(R.id.input_text);
        if (!TextFormatter.isBlank(userName)) {
            nameInput.setText(userName);
            nameInput.setSelection(nameInput.getText().length());
        }
        // The listener is attached after the prefill, so setting the initial name does not run it.
        nameInput.addTextChangedListener(textWatcher);
        setToolbarMenu(toolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                saveName();

                return false;
            }
        });

    }
}
