/*
 * Text view that reads a boolean bold attribute from the MyTextView styleable. It passes that
 * value, together with itself, to UserPreferences.setBold, which applies the font weight.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.UserPreferences;

/**
 * 将字体加粗包装
 */
public class MyTextView extends android.support.v7.widget.AppCompatTextView {

    public MyTextView(Context context) {
        this(context, null);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MyTextView, defStyleAttr, 0);
        // Index 0 is the first attribute of the styleable. An absent attribute reads as false.
        final boolean bold = a
                .getBoolean(0, false);
        a.recycle();

        // Skipped in the layout editor preview, so preview rendering never calls the preferences
        // singleton.
        if(!isInEditMode()){
            UserPreferences.getInstance().setBold(this, bold);
        }
    }
}
