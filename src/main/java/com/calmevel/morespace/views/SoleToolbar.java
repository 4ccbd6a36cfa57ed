/*
 * Frame hosting an AppCompat Toolbar inflated from a layout that has its own title text view;
 * menu, navigation and item-click calls are forwarded to that toolbar. Three background drawables
 * can be swapped: the default set in initView, an empty one and a transparent one. Titles go into
 * the custom title view, and blank titles are ignored, so clearTitle is the only way to empty it.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.TextFormatter;

public class SoleToolbar extends FrameLayout {

    private Toolbar toolbar;

    private MyTextView titleView;

    private Context context;

    public SoleToolbar(Context context) {
        this(context, null);
    }

    public SoleToolbar(Context context, AttributeSet attrs) {
        // The two shorter constructors default the style attribute to toolbarStyle.
        this(context, attrs, R.attr.toolbarStyle);
    }

    public SoleToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        toolbar = (Toolbar) LayoutInflater.from(this.context).inflate(R.layout.my_toolbar, null, false);
        titleView = (MyTextView) toolbar.findViewById(R.id.toolbar_title);
        this.addView(toolbar);

        // -1 is MATCH_PARENT, so the toolbar fills this frame in both directions.
        LayoutParams layoutParams = new LayoutParams(-1, -1);
        toolbar.setLayoutParams(layoutParams);

        this.setBackgroundDrawable(getResources().getDrawable(R.drawable.widget_view_my_toolbar_bg));
    }

    public void clearTitle() {
        titleView.setText("");
    }

    public void inflateMenu(int res) {
        toolbar.inflateMenu(res);
    }

    public void setBackgroundEmpty() {
        this.setBackgroundDrawable(getResources().getDrawable(R.drawable.widget_view_my_toolbar_empty_bg));
    }

    public void setBackgroundTransparent() {
        this.setBackgroundDrawable(null);
        this.setBackgroundDrawable(getResources().getDrawable(R.drawable.widget_view_my_toolbar_tran_bg));
    }

    public Menu getMenu() {
        return toolbar.getMenu();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Every navigation icon is tinted black through SRC_ATOP, whatever its own colors.
     */
    public void setNavigationIcon(int res) {
        Drawable drawable = getResources().getDrawable(res);
        drawable.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(drawable);
    }

    public void setNavigationOnClickListener(View.OnClickListener listener) {
        toolbar.setNavigationOnClickListener(listener);
    }

    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        toolbar.setOnMenuItemClickListener(listener);
    }

    public void setTitle(int res) {
        // A blank resolved string leaves the current title unchanged.
        String title = context.getResources().getString(res);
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
