package com.calmevel.morespace.util;

import android.os.CountDownTimer;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.views.MyTextView;

/**
 * Countdown of the "get code" button after an SMS code was sent: while it runs the button is
 * disabled and shows the seconds left; when it ends, or onFinish is called after cancel, the
 * button is enabled again with its own text in the given colour.
 */
public class CodeCountDownTimer extends CountDownTimer {

    private MyTextView button;
    private CharSequence text;
    private int colorRes;

    public CodeCountDownTimer(MyTextView button, long millisInFuture, long countDownInterval, int colorRes) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        this.text = button.getText();
        this.colorRes = colorRes;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        button.setTextColor(MainApplication.getInstance().getResources().getColor(R.color.gray));
        button.setText((millisUntilFinished / 1000) + "s");
    }

    @Override
    public void onFinish() {
        button.setEnabled(true);
        button.setTextColor(MainApplication.getInstance().getResources().getColor(colorRes));
        button.setText(text);
    }
}
