/*
 * Lets the user edit one line of board text, prefilled from the launching intent, and sends it
 * back over the event bus. onCreate reads a title, a starting text and a position from the intent,
 * then wires the toolbar, the input and a watcher that keeps a remaining-character counter
 * current. The commit menu item runs commitText, which validates the text and posts a
 * UserListEvent carrying it and the position before finishing. The back arrow finishes without
 * posting anything.
 */
package com.calmevel.morespace.integration;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;

public class CreateBoardTextActivity extends BaseActivity {

    /**
     * Read from the intent and sent back unchanged in the UserListEvent, so the receiver can tell
     * which entry the text belongs to.
     */
    private int adapterPosition;
    private EditText boardTextInput;
    private MyTextView limitText;
    private MyTextView descInfo;

    /**
     * Validation failures write to descInfo and return early, so the screen stays open for
     * correction. Only text that is non-blank and at most 80 characters is posted. With no
     * position, nothing is checked and the screen just closes.
     */
    private void commitText() {
        if (adapterPosition != -1) {
            if (TextFormatter.isBlank(boardTextInput.getText().toString())) {
                descInfo.setText(R.string.input_null);
                return;
            }
            String boardDesc = boardTextInput.getText().toString();
            // Example: 81 characters shows -1 on the counter and is refused here with the length
            // message; 80 characters passes.
            if (boardDesc.length() > 80) {
                descInfo.setText(R.string.board_desc_length_limit);
                return;
            }
            EventBus.getInstance().post(new UserListEvent(boardDesc, adapterPosition));
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_board_text);
        String toolbarTitle = getIntent().getStringExtra("intent_toolbar_titile");
        String inputText = getIntent().getStringExtra("intent_board_text");
        // -1 is the default when the caller sends no position. commitText then posts nothing
        // back.
        adapterPosition = getIntent().getIntExtra("intent_board_adapter_position", -1);
        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(toolbarTitle);
        limitText = (MyTextView) findViewById(R.id.input_text_limit);
        descInfo = (MyTextView) findViewById(R.id.input_desc_info);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateBoardTextActivity.this.finish();
            }
        });

        setToolbarMenu(toolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                commitText();
                return false;
            }
        });

        boardTextInput = (EditText) findViewById(R.id.create_board_text);
        boardTextInput.addTextChangedListener(textWatcher);
        if (!TextFormatter.isBlank(inputText)) {
            boardTextInput.setText(inputText);
            // Puts the cursor after the prefilled text so typing continues from its end.
            boardTextInput.setSelection(boardTextInput.length());
            limitText.setText(String.valueOf(80 - boardTextInput.length()));
        } else {
            // With no starting text the title doubles as the hint, and the counter keeps its
            // layout value until the first edit.
            boardTextInput.setHint(toolbarTitle);
        }
        // swallow the enter key so the text stays on one line
        boardTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
        // The counter is shown only under the board description title. The 80-character check in
        // commitText applies to every title.
        if (toolbarTitle.equals(getString(R.string.board_desc))) {
            limitText.setVisibility(View.VISIBLE);
        }


    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,  int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            // Any validation message left by commitText disappears as soon as the text changes.
            descInfo.setText("");
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            // The remaining count can go negative: 83 characters shows -3 in red, while 80 shows 0
            // in the light color.
            limitText.setText(String.valueOf(80 - arg0.length()));
            if (arg0.toString().length() > 80) {
                limitText.setTextColor(getResources().getColor(R.color.red));
            } else {
                limitText.setTextColor(getResources().getColor(R.color.light));
            }

        }
    };




}
