/*
 * Lets the user rename the space, taking the Space to update from the intent_space extra. The
 * commit menu item runs saveName, which closes the screen when the text matches the name held by
 * SpaceController and otherwise calls updateName. On success EmptyEvent is posted on the EventBus
 * and the activity finishes. On failure the server's error code is turned into text shown under
 * the input.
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
import com.calmevel.morespace.controller.SpaceController;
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

public class MySpaceNameActivity extends BaseActivity {

    private EditText nameInput;
    private MyTextView nameError;
    private LoadingDialog loadingDialog;
    private Space space;

    /**
     * Only onTextChanged does any work: each edit clears the inline error left by a failed update.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            nameError.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void updateName(String text) {
        RequestLogic taskExecutor;
        // The request carries the intent's Space plus the new name. No length or blank check is
        // applied to the text before sending.
        HubUpdateSpaceRequest request = new HubUpdateSpaceRequest(space);
        request.addParams("name", text);
        taskExecutor = new RequestLogic.Builder()
                .setTaskId("update_space_name")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SpaceResponse>() {

                    @Override
                    protected void onResponse(SpaceResponse response) {
                        onSpaceResponse(response);
                    }

                    protected void onSpaceResponse(SpaceResponse response) {
                        if (response.respCode == 0) {
                            EventBus.getInstance().post(new EmptyEvent());
                            loadingDialog.dismiss();
                            finish();
                        } else {
                            // The error is shown inline through getErrorMessage rather than passed
                            // to handleError, so the user sees it next to the field.
                            nameError.setText(ErrorMessages.getErrorMessage(response.respError.code));
                            loadingDialog.dismiss();
                        }
                    }
                })
                .build();
        taskExecutor.execute();
    }

    private void saveName() {
        String text = nameInput.getText().toString();
        // The comparison uses the name held by SpaceController, not the Space from the intent.
        if (text.equals(SpaceController.getInstance().getSpace().name)) {
            finish();
        } else {
            updateName(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_name);

        space = (Space) getIntent().getSerializableExtra("intent_space");
        loadingDialog = new LoadingDialog(this);
        SoleToolbar soleToolbar = (SoleToolbar) findViewById(R.id.toolbar);
        soleToolbar.setTitle(R.string.space_name);
        soleToolbar.setNavigationIcon(R.mipmap.icon_back);
        soleToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nameError = (MyTextView) findViewById(R.id.input_name_info);
        nameInput = (EditText) findViewById(R.id.input_text);
        if (!TextFormatter.isBlank(space.name)) {
            nameInput.setText(space.name);
            nameInput.setSelection(nameInput.getText().length());
        }
        // The watcher is attached after the prefill, so setting the existing name does not fire
        // it.
        nameInput.addTextChangedListener(nameWatcher);
        setToolbarMenu(soleToolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                saveName();
                return false;
            }
        });
    }
}
