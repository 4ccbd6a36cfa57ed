/*
 * Toolbar that inflates a layout with left and right icon slots, a title, a tab area and two badge
 * dots, and exposes setters for each of them. setConfig resets the bar first: it hides both dots,
 * makes both icon slots invisible, then shows the title, the tabs or both. Icon setters therefore
 * have to be called after setConfig, or their slots stay invisible. Each icon setter makes both
 * slots visible, not only its own.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.TextFormatter;

public class MyToolbar extends FrameLayout {

    private TabLayout tabLayout;

    private MyTextView titleView;

    private FrameLayout tabContainer;

    private ImageView leftIcon;

    private ImageView rightIcon;

    private FrameLayout leftLayout;

    private FrameLayout rightLayout;

    private ImageView messageDotView;

    private ImageView notifyDotView;

    private Context context;

    public MyToolbar(Context context) {
        super(context);
        initViews(context);
    }

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MyToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;

        // Inflated with this as parent so layout params resolve, but not attached; it is added
        // once at the end of the method.
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_my_toolbar, this, false);
        leftIcon = (ImageView) view.findViewById(R.id.toolbar_left_icon);
        rightIcon = (ImageView) view.findViewById(R.id.toolbar_right_icon);
        tabLayout = (TabLayout) view.findViewById(R.id.toolbar_tabLayout);
        titleView = (MyTextView) view.findViewById(R.id.toolbar_title);
        tabContainer = (FrameLayout) view.findViewById(R.id.tab_layout);
        leftLayout = (FrameLayout) view.findViewById(R.id.left_layout);
        rightLayout = (FrameLayout) view.findViewById(R.id.right_layout);
        notifyDotView = (ImageView) view.findViewById(R.id.notify_dot);
        messageDotView = (ImageView) view.findViewById(R.id.message_dot);

        this.addView(view);
    }

    public void showNotifyDot() {
        // When the dot is already visible, repeated calls skip setVisibility.
        if (notifyDotView.getVisibility() != View.VISIBLE) {
            notifyDotView.setVisibility(View.VISIBLE);
        }
    }

    public void setLeftIcon(int res, int colorRes, OnClickListener listener) {
        Drawable drawable = getResources().getDrawable(res);
        // colorRes is a color resource id, not a color value. SRC_ATOP tints only the icon's
        // opaque pixels, keeping its shape.
        drawable.setColorFilter(getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
        leftIcon.setBackgroundDrawable(drawable);
        leftLayout.setOnClickListener(listener);
        leftLayout.setVisibility(VISIBLE);
        // After either icon setter both slots are visible, even if only one icon was set.
        rightLayout.setVisibility(VISIBLE);
    }

    public void showMessageDot() {
        if (messageDotView.getVisibility() != View.VISIBLE) {
            messageDotView.setVisibility(View.VISIBLE);
        }
    }

    public void setRightIcon(int res, int colorRes, OnClickListener listener) {
        Drawable drawable = getResources().getDrawable(res);
        drawable.setColorFilter(getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
        rightIcon.setBackgroundDrawable(drawable);
        rightLayout.setOnClickListener(listener);
        rightLayout.setVisibility(VISIBLE);
        leftLayout.setVisibility(VISIBLE);
    }

    public void hideNotifyDot() {
        notifyDotView.setVisibility(View.GONE);
    }

    public void hideAllDots() {
        notifyDotView.setVisibility(View.GONE);
        messageDotView.setVisibility(View.GONE);
    }

    public ImageView getRightIcon() {
        return rightIcon;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Any string other than "title" or "tab" shows both the title and the tab area. A null config
     * throws, because a switch on a null String does.
     */
    public void setConfig(String config) {

        hideAllDots();
        leftLayout.setVisibility(INVISIBLE);
        rightLayout.setVisibility(INVISIBLE);
        switch (config){

            case "title":
                titleView.setVisibility(VISIBLE);
                tabContainer.setVisibility(GONE);
                break;

            case "tab":
                tabContainer.setVisibility(VISIBLE);
                titleView.setVisibility(GONE);
                break;

            default:
                titleView.setVisibility(VISIBLE);
                tabContainer.setVisibility(VISIBLE);
                break;
        }
    }

    public void setTitle(int res) {
        String title = context.getResources().getString(res);
        // A blank string leaves the previous title in place, so this cannot clear the title.
        if (!TextFormatter.isBlank(title)) {
            titleView.setText(title);
        }
    }

    public void setTitle(String title) {
        if (!TextFormatter.isBlank(title)) {
            titleView.setText(title);
        }
    }
}
