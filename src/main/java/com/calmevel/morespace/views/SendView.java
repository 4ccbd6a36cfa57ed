/*
 * Panel with a return area and a select area; it starts hidden. show makes it visible and slides
 * the two areas apart horizontally. hide slides them back and sets GONE only once that animation
 * ends. In both directions the two areas move together for 250 ms.
 */
package com.calmevel.morespace.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.ScreenUtils;

public class SendView extends RelativeLayout {

    public RelativeLayout returnLayout;

    public RelativeLayout selectLayout;

    public SendView(Context context) {
        super(context);
        initView(context);
    }

    public SendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {

        // Fixed size of full screen width by 180 dp. The same params go on this view and on the
        // inflated child, so the child fills it.
        LayoutParams layoutParams = new LayoutParams(ScreenUtils.getScreenWidth(), ScreenUtils.dpToPx(180));
        this.setLayoutParams(layoutParams);

        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_send_btn, null, false);
        view.setLayoutParams(layoutParams);

        returnLayout = (RelativeLayout) view.findViewById(R.id.return_layout);
        selectLayout = (RelativeLayout) view.findViewById(R.id.select_layout);

        this.addView(view);

        this.setVisibility(GONE);
    }

    public void show() {
        this.setVisibility(VISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();
        // Moves returnLayout 360 px left and selectLayout 360 px right of their layout positions.
        // translationX is in pixels, so the distance does not scale with screen density.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(returnLayout, "translationX", 0.0f, -360.0f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(selectLayout, "translationX", 0.0f, 360.0f);
        animatorSet.playTogether(animator1, animator2);
        animatorSet.setDuration(250).start();
    }

    public void hide() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(returnLayout, "translationX", -360.0f, 0.0f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(selectLayout, "translationX", 360.0f, 0.0f);
        animatorSet.playTogether(animator1, animator2);
        // Setting GONE in onAnimationEnd keeps the panel visible while the areas slide back;
        // setting it immediately would hide the slide.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                SendView.this.setVisibility(GONE);
            }
        });
        animatorSet.setDuration(250).start();
    }

}
