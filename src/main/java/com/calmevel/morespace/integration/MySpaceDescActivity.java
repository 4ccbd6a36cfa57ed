/*
 * Lets the user edit the space description, with an 80-character limit; the Space arrives as a
 * serialized intent_space extra. The TextWatcher keeps a remaining-character counter and clears
 * the inline error on each edit. The commit menu item runs saveDescription, which closes the
 * screen, shows the length error or calls updateDescription. A successful update posts EmptyEvent
 * on the EventBus and finishes; a failure goes to ErrorMessages and the screen stays open.
 */
package com.calmevel.morespace.integration;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubUpdateSpaceRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SpaceResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;

public class MySpaceDescActivity extends BaseActivity {

    private EditText inputText;
    private MyTextView errorInfo;
    private MyTextView limitCounter;
    private LoadingDialog loadingDialog;
    private Space space;

    TextWatcher descWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Shows the characters remaining, which goes negative past the limit: 85 characters
            // display -5 and turn the counter red.
            limitCounter.setText(String.valueOf(80 - s.length()));
            if (s.toString().length() > 80) {
                limitCounter.setTextColor(getResources().getColor(R.color.red));
            } else {
                limitCounter.setTextColor(getResources().getColor(R.color.light));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit clears the error that saveDescription may have set.
            errorInfo.setText("");
        }
    };

    private void updateDescription(String text) {
        loadingDialog.show();
        RequestLogic taskExecutor;
        // The request is built from the Space received in the intent, with only the description
        // parameter added.
        HubUpdateSpaceRequest request = new HubUpdateSpaceRequest(space);
        request.addParams("description", text);
        taskExecutor = new RequestLogic.Builder()
                .setTaskId("bio")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SpaceResponse>() {

                    @Override
                    protected void onResponse(SpaceResponse response) {
                        onSpaceResponse(response);
                    }

                    protected void onSpaceResponse(SpaceResponse response) {
                        if (response.respCode == 0) {
                            EventBus.getInstance().post(new EmptyEvent());
                            // The loading dialog is dismissed on both outcomes; only success
                            // finishes the activity.
                            loadingDialog.dismiss();
                            finish();
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                            loadingDialog.dismiss();
                        }
                    }
                })
                .build();
        taskExecutor.execute();
    }

    private void saveDescription() {
        String text = inputText.getText().toString();
        if (text.length() <= 0) {
            finish();
        }
        // Text over 80 characters is never sent; the user sees the error and stays on the screen.
        if (text.length() > 80) {
            errorInfo.setText(R.string.space_desc_length_limit);
        } else if (text.equals(space.description)) {
            finish();
        } else {
            updateDescription(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_space_desc);

        space = (Space) getIntent().getSerializableExtra("intent_space");
        loadingDialog = new LoadingDialog(this);
        SoleToolbar soleToolbar = (SoleToolbar) findViewById(R.id.toolbar);
        soleToolbar.setTitle(R.string.space_desc);
        soleToolbar.setNavigationIcon(R.mipmap.icon_back);
        soleToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        limitCounter = (MyTextView) findViewById(R.id.input_text_limit);
        errorInfo = (MyTextView) findViewById(R.id.input_desc_info);
        limitCounter.setTextColor(getResources().getColor(R.color.light));
        inputText = (EditText) findViewById(R.id.input_text);
        // The watcher is attached before the existing description is filled in, so the prefilled
        // text already updates the counter and its colour.
        inputText.addTextChangedListener(descWatcher);
        if (!TextFormatter.isBlank(space.description)) {
            inputText.setText(space.description);
            inputText.setSelection(inputText.getText().length());
        }
        setToolbarMenu(soleToolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                saveDescription();
                return false;
            }
        });
    }
}
