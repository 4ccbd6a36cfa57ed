/*
 * Shows a centred, dimmed dialog for entering a user name and choosing an avatar. The layout is
 * inflated and every child view is looked up in the constructor. Callers read the name through the
 * exposed EditText and attach their own confirm and avatar click listeners. showUsernameError
 * displays a message, and the text watcher hides it again on the next edit. Both show and dismiss
 * catch any exception from the window and only print its stack trace.
 */
package com.calmevel.morespace.views;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.ScreenUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class AddSpaceDialog extends Dialog {

    private Context context;

    private RelativeLayout rootView;

    private EditText userNameInput;

    private MyTextView sureButton;

    private FrameLayout avatarUploadLayout;

    private SimpleDraweeView userIconView;

    private MyTextView uploadInfoView;

    private MyTextView usernameCheckView;

    /**
     * Clearing in onTextChanged means a validation message disappears on the first keystroke after
     * it was shown, so no stale error stays under edited text. INVISIBLE rather than GONE keeps
     * the message's space in the layout.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            usernameCheckView.setText("");
            usernameCheckView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * All view lookups happen in initView, so every accessor and setter below relies on the
     * inflated layout holding those ids.
     */
    public AddSpaceDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        rootView = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.widget_view_add_space_dialog, null, false);
        setContentView(rootView);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is the screen width minus 40 dp of total margin. For example, a 1080 px screen at
        // density 3 gives 1080 - 120 = 960 px.
        lp.width = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(40);
        lp.dimAmount = 0.5f;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // ADJUST_RESIZE shrinks the window when the keyboard appears, and STATE_HIDDEN keeps the
        // keyboard closed when the dialog first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        userNameInput = (EditText) rootView.findViewById(R.id.integration_user_name);
        sureButton = (MyTextView) rootView.findViewById(R.id.add_space_sure_btn);
        avatarUploadLayout = (FrameLayout) rootView.findViewById(R.id.user_avatar_upload_layout);
        userIconView = (SimpleDraweeView) rootView.findViewById(R.id.integration_user_icon);
        uploadInfoView = (MyTextView) rootView.findViewById(R.id.create_space_upload_image_info);
        usernameCheckView = (MyTextView) rootView.findViewById(R.id.user_header_check_username);

        userNameInput.addTextChangedListener(textWatcher);
    }

    public EditText getUserNameInput() {
        return userNameInput;
    }

    public void setSureClickListener(View.OnClickListener listener) {
        sureButton.setOnClickListener(listener);
    }

    public void showUsernameError(String hint) {
        usernameCheckView.setVisibility(View.VISIBLE);
        usernameCheckView.setText(hint);
    }

    public SimpleDraweeView getUserIcon() {
        return userIconView;
    }

    public void setAvatarClickListener(View.OnClickListener listener) {
        avatarUploadLayout.setOnClickListener(listener);
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        // Puts the cursor after any preset name so typing appends to it. For example, a text
        // length of 5 places it at index 5.
        userNameInput.setSelection(userNameInput.length());
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
