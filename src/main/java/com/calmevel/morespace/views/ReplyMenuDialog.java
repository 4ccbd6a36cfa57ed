/*
 * Presents a bottom sheet of reply, copy, report and delete actions for one Replies item. show
 * stores the reply as a tag on each button and sizes the window. The shared click listener reads
 * the tag back from the tapped button, routes it to the matching ReplyMenuCallback method, then
 * dismisses. The delete row is shown or hidden on each call, so one instance can serve different
 * replies.
 */
package com.calmevel.morespace.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.util.ScreenUtils;

public class ReplyMenuDialog {

    /**
     * Each method receives the Replies object passed to the latest show call.
     */
    public interface ReplyMenuCallback {
        void onReply(Replies reply);
        void onCopy(Replies reply);
        void onReport(Replies reply);
        void onDelete(Replies reply);
    }

    private Dialog dialog;
    private ReplyMenuCallback callback;

    private View replyButton;
    private View copyButton;
    private View reportButton;
    private View deleteButton;

    public ReplyMenuDialog(Activity activity, ReplyMenuCallback callback) {
        this.callback = callback;

        View contentView = activity.getLayoutInflater().inflate(R.layout.popupwindow_reply, null);

        dialog = new Dialog(activity, R.style.DialogStyle);

        dialog.setContentView(contentView);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set in show, so a click before any show call yields a null reply.
                Replies reply = (Replies) v.getTag(R.id.icc_rv_click_id);
                if (ReplyMenuDialog.this.callback != null) {
                    switch (v.getId()) {
                        case R.id.popupwindow_reply :
                            ReplyMenuDialog.this.callback.onReply(reply);
                            break;
                        case R.id.popupwindow_copy :
                            ReplyMenuDialog.this.callback.onCopy(reply);
                            break;
                        case R.id.popupwindow_delete :
                            ReplyMenuDialog.this.callback.onDelete(reply);
                            break;
                        case R.id.popupwindow_report:
                            ReplyMenuDialog.this.callback.onReport(reply);
                            break;
                    }
                }
                // Dismisses after every click, including when no callback is set.
                dismiss();
            }
        };

        replyButton = contentView.findViewById(R.id.popupwindow_reply);
        replyButton.setOnClickListener(clickListener);

        copyButton = contentView.findViewById(R.id.popupwindow_copy);
        copyButton.setOnClickListener(clickListener);

        reportButton = contentView.findViewById(R.id.popupwindow_report);
        reportButton.setOnClickListener(clickListener);

        deleteButton = contentView.findViewById(R.id.popupwindow_delete);
        deleteButton.setOnClickListener(clickListener);
    }

    public void dismiss() {
        dialog.dismiss();
    }


    /**
     * Tags all four buttons with the same reply under R.id.icc_rv_click_id, so a later show
     * replaces the reply that every button reports.
     */
    public void show(Replies reply, boolean isDeletable) {
        replyButton.setTag(R.id.icc_rv_click_id, reply);
        copyButton.setTag(R.id.icc_rv_click_id, reply);
        reportButton.setTag(R.id.icc_rv_click_id, reply);
        deleteButton.setTag(R.id.icc_rv_click_id, reply);

        // Sets the width to the full screen, pins the window to the bottom and applies the sheet's
        // animation style.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = ScreenUtils.getScreenWidth();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.PopWindowReply);
        dialogWindow.setAttributes(p);
        // GONE removes the delete row from the layout, so the sheet shrinks instead of leaving a
        // blank gap.
        if (isDeletable) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        dialog.show();
    }
}
