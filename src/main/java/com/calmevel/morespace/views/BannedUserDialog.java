/*
 * Shows a screen-wide dialog anchored at the bottom that offers four ban durations and reports the
 * choice through BanCallback. Each button click turns the current time in seconds into a deadline
 * and passes it, with true, to the callback. The dialog then dismisses itself whether or not a
 * callback is set. The forever option passes a deadline of 0.
 */
package com.calmevel.morespace.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.ScreenUtils;

public class BannedUserDialog {

    /**
     * deadlineTimestamp is in seconds since the epoch, or 0.0 for the forever choice; banned is
     * true on every call from this dialog.
     */
    public interface BanCallback {
        void onBan(float deadlineTimestamp, boolean banned);
    }

    private Dialog dialog;
    private BanCallback callback;

    private View oneHourButton;
    private View oneDayButton;
    private View sevenDayButton;
    private View foreverButton;

    public BannedUserDialog(Activity activity, BanCallback callback) {
        this.callback = callback;

        View contentView = activity.getLayoutInflater().inflate(R.layout.popupwindow_banned_user, null);

        dialog = new Dialog(activity, R.style.DialogStyle);

        dialog.setContentView(contentView);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BannedUserDialog.this.callback != null) {
                    // Milliseconds become whole seconds before the duration is added: one day adds
                    // 24 * 3600 = 86,400 and seven days add 604,800.
                    currentTime = System.currentTimeMillis() / 1000;
                    switch (v.getId()) {
                        case R.id.banned_one_hour :
                            BannedUserDialog.this.callback.onBan(currentTime + 3600f, true);
                            break;
                        case R.id.banned_one_day :
                            BannedUserDialog.this.callback.onBan(currentTime + 24 * 3600f, true);
                            break;
                        case R.id.banned_seven_day :
                            BannedUserDialog.this.callback.onBan(currentTime + 7 * 24 * 3600f, true);
                            break;
                        case R.id.banned_forever:
                            BannedUserDialog.this.callback.onBan(0.0f, true);
                            break;
                    }
                }
                // Runs after every branch, so a click also dismisses when the callback is null.
                BannedUserDialog.this.dismiss();
            }
        };

        oneHourButton = contentView.findViewById(R.id.banned_one_hour);
        oneHourButton.setOnClickListener(clickListener);

        oneDayButton = contentView.findViewById(R.id.banned_one_day);
        oneDayButton.setOnClickListener(clickListener);

        sevenDayButton = contentView.findViewById(R.id.banned_seven_day);
        sevenDayButton.setOnClickListener(clickListener);

        foreverButton = contentView.findViewById(R.id.banned_forever);
        foreverButton.setOnClickListener(clickListener);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Holds the seconds value of the latest click; only the click listener writes it.
     */
    private float currentTime;

    /**
     * Sizes the window to the screen width and anchors it at the bottom before showing. The
     * buttons are already wired by the constructor.
     */
    public void show() {
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = ScreenUtils.getScreenWidth();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.PopWindowReply);
        dialogWindow.setAttributes(p);
        dialog.show();
    }
}
