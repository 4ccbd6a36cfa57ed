/*
 * Search bar that starts with its input hidden. Tapping the left area opens it: the input is shown
 * and focused, the keyboard raised, the right icon switched to a close icon, and
 * FlagOnlyEvent(true) posted. closeSearch reverses each step, clears the text and posts
 * FlagOnlyEvent(false); the caller chooses the right icon to restore. Every edit sends the full
 * input text to a SearchDispatcher, and the public open flag records whether the bar is open.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmevel.morespace.controller.FlagOnlyEvent;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.ui.function.search.SearchDispatcher;
import com.calmevel.morespace.util.event.EventBus;

public class SearchView extends FrameLayout {

    /**
     * Public so callers can reach the side areas directly. Giving leftLayout a new click listener
     * replaces the one that opens the search.
     */
    public FrameLayout leftLayout;

    public FrameLayout rightLayout;

    private EditText input;

    private ImageView leftIcon;

    private ImageView rightIcon;

    private InputMethodManager inputMethodManager;

    private SearchDispatcher searchPresenter;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, so each keystroke submits the whole current text, not just
            // the change.
            searchPresenter.submitQuery(s.toString());
        }
    };

    public SearchView(Context context) {
        super(context);
        initView(context);
        // The dispatcher is assigned after initView. initView sets no text, so the watcher cannot
        // fire before this assignment.
        searchPresenter = new SearchDispatcher(true);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        searchPresenter = new SearchDispatcher(true);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        searchPresenter = new SearchDispatcher(true);
    }

    private void initView(Context context) {
        RelativeLayout rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_search, null);
        input = (EditText) rootView.findViewById(R.id.search_view_input);
        leftLayout = (FrameLayout) rootView.findViewById(R.id.search_view_left_layout);
        rightLayout = (FrameLayout) rootView.findViewById(R.id.search_view_right_layout);
        leftIcon = (ImageView) rootView.findViewById(R.id.search_view_left_icon);
        rightIcon = (ImageView) rootView.findViewById(R.id.search_view_right_icon);

        // clickListener only handles the left area. Clicks on the right area do nothing until
        // setRightLayoutOnClickListener replaces the listener.
        leftLayout.setOnClickListener(clickListener);
        rightLayout.setOnClickListener(clickListener);

        input.setVisibility(GONE);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.addView(rootView);
        input.addTextChangedListener(textWatcher);
    }

    public boolean open;

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.search_view_left_layout:
                    openSearch();
            }
        }
    };

    private void openSearch() {
        this.setBackgroundColor(getResources().getColor(R.color.search_view_open));
        input.setVisibility(VISIBLE);
        input.requestFocus();
        // toggleSoftInput flips the keyboard state. If the keyboard is already shown when
        // openSearch runs, this call hides it.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        setRightIcon(R.mipmap.icon_close, R.color.black);
        open = true;

        EventBus.getInstance().post(new FlagOnlyEvent(true));
    }

    public void closeSearch(int icon_id) {
        this.setBackgroundColor(Color.TRANSPARENT);
        inputMethodManager.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
        // Clearing the text fires the watcher, so closing also submits an empty query.
        input.setText("");
        input.setVisibility(GONE);
        setRightIcon(icon_id, R.color.black);
        open = false;

        EventBus.getInstance().post(new FlagOnlyEvent(false));
    }

    public void setLeftIcon(int res, int colorRes) {
        // res must name a resource that BitmapFactory can decode, such as a mipmap image.
        // decodeResource returns null for anything it cannot decode.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
        Drawable drawable = new BitmapDrawable(bitmap);
        drawable.setColorFilter(getResources().getColor(colorRes),PorterDuff.Mode.SRC_ATOP);
        leftIcon.setBackgroundDrawable(drawable);
    }

    /**
     * INVISIBLE keeps the input's space in the layout, unlike closeSearch, which uses GONE.
     */
    public void setInputHidden(boolean flag){
        if(flag){
            input.setVisibility(INVISIBLE);
        } else {
            input.setVisibility(VISIBLE);;
        }
    }

    public void setRightIcon(int res, int colorRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
        Drawable drawable = new BitmapDrawable(bitmap);
        drawable.setColorFilter(getResources().getColor(colorRes),PorterDuff.Mode.SRC_ATOP);
        rightIcon.setBackgroundDrawable(drawable);
    }

    public void setLeftLayoutOnClickListener(OnClickListener listener) {
        leftLayout.setOnClickListener(listener);
    }

    public void setRightLayoutOnClickListener(OnClickListener listener) {
        rightLayout.setOnClickListener(listener);
    }
}
