/*
 * Frame container that inflates the float bar layout into itself and exposes its back and more
 * slots through getters, so callers can fill them or attach listeners. All three constructors run
 * the same inflation.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calmevel.morespace.hub.R;

public class FloatView extends FrameLayout {
    private FrameLayout backLayout;
    private FrameLayout moreLayout;

    public FloatView(Context context) {
        super(context);
        initViews(context);
    }

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the XML root's layout params are dropped and addView gives
        // it FrameLayout's default full-size params.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.weight_view_float_bar, null, false);
        backLayout = (FrameLayout) layout.findViewById(R.id.back_layout);
        moreLayout = (FrameLayout) layout.findViewById(R.id.more_layout);
        addView(layout);
    }

    public FrameLayout getBackLayout() {
        return backLayout;
    }

    public FrameLayout getMoreLayout() {
        return moreLayout;
    }
}
