/*
 * A dialog that cannot be cancelled, showing a progress bar and an info text over a half-dimmed
 * background. The layout is inflated once in the constructor. showSafely and dismissSafely post
 * show and dismiss to the main looper through one shared static Handler, so callers on other
 * threads can use them.
 */
package com.calmevel.morespace.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.ScreenUtils;

public class LoadingDialog extends Dialog {

    private Context mContext;
    private LinearLayout rootView;
    private ProgressBar progressBar;
    private TextView infoView;

    /**
     * Static, so every instance shares one main-thread handler, and posted calls run in order on
     * the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public LoadingDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        rootView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.view_loading, null, false);
        setContentView(rootView);

        // Sets the root's width to the screen width and its height to 90 dp converted to pixels.
        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth();
        layoutParams.height = ScreenUtils.dpToPx(90.0F);

        progressBar = (ProgressBar) rootView.findViewById(R.id.iv_loading);
        infoView = (TextView) rootView.findViewById(R.id.load_info);

        // The back key and outside taps do not close it until enableCancel(true) is called.
        setCancelable(false);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the content behind by half; the dim applies only because FLAG_DIM_BEHIND is added
        // next.
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    }

    @Override
    public void show() {
        super.show();
    }

    public void showSafely() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });

    }

    public void setInfo(String info) {
        infoView.setText(info);
    }

    public void enableCancel(boolean cancelable) {
        setCancelable(cancelable);
    }

    public void dismissSafely() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });

    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
