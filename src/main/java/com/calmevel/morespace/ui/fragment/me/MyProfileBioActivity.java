/*
 * Edits the user's bio with a live counter toward a 50-character limit and saves it to the server.
 * The caller passes the current bio as an intent extra. Typing clears the message line and updates
 * the counter, and the commit menu item runs saveBio. saveBio closes the screen when the text
 * matches the cached session's bio. Otherwise updateBio sends the request and, on success,
 * broadcasts the returned session before closing.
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
import com.calmevel.morespace.network.request.UpdateUserInfoRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;

public class MyProfileBioActivity extends BaseActivity {
    private EditText bioInput;
    private LoadingDialog loadingDialog;
    private MyTextView infoText;
    /**
     * Shows the characters left, which goes negative past the limit.
     */
    private MyTextView limitText;

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit clears the previous length or server message.
            infoText.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {
            int length = s.length();
            // Counts down from 50: a 53-character bio shows -3 in red, while exactly 50 shows 0 in
            // the light color.
            limitText.setText(String.valueOf(50 - length));
            if (s.toString().length() > 50) {
                limitText.setTextColor(getResources().getColor(R.color.red));
            } else {
                limitText.setTextColor(getResources().getColor(R.color.light));
            }
        }
    };

    private void updateBio(final String bio) {

        loadingDialog.show();
        UpdateUserInfoRequest request = new UpdateUserInfoRequest(true);
        request.addParams("bio", bio);
        KoalaTaskListener listener = new KoalaTaskListener<SessionResponse>() {
            // On success the server's session is posted so the profile list can redraw its bio
            // row, then the screen closes. On failure the error is handled and the screen stays
            // open for another try.
            protected void onSessionResponse(SessionResponse response) {
                if (response.respCode == 0) {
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
                .setTaskId("bio")
                .setRequest(request)
                .setListener(listener)
                .build()
                .execute();
    }

    private void saveBio() {
        String text = bioInput.getText().toString();
        if (text.length() <= 0) {
            finish();
        }
        // Over the limit nothing is sent, and the message stays until the next edit clears it.
        if (text.length() > 50) {
            infoText.setText(R.string.bio_length_limit);
        } else {
            SessionResponse session = UserPreferences.getInstance().getCurrentSession(true);
            // Comparing with the cached session's bio avoids a request when the text is unchanged.
            if (text.equals(session.bio)) {
                finish();
            } else {
                updateBio(text);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_bio);
        // The bio from the profile list; a blank value leaves the field empty and the counter at
        // its layout text.
        String bio = (String) getIntent().getStringExtra("intent_bio");

        loadingDialog = new LoadingDialog(this);
        final SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.bio);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        infoText = (MyTextView) findViewById(R.id.input_bio_info);
        limitText = (MyTextView) findViewById(R.id.input_text_limit);
        limitText.setTextColor(getResources().getColor(R.color.light));
        bioInput = (EditText) findViewById(R.id.input_text);
        // The watcher is attached before the prefill, so setText runs it once and the counter
        // starts at 50 minus the existing bio length.
        bioInput.addTextChangedListener(textWatcher);
        if (!TextFormatter.isBlank(bio)) {
            bioInput.setText(bio);
            bioInput.setSelection(bioInput.getText().length());
        }
        setToolbarMenu(toolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                saveBio();
                return false;
            }
        });

    }
}
