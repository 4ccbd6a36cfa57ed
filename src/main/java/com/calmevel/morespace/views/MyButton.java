/*
 * Button that reads a boolean bold attribute from the MyTextView styleable and hands it to
 * UserPreferences.setBold, defaulting to false when the attribute is absent.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.calmevel.morespace.util.UserPreferences;

public class MyButton extends Button {

    public MyButton(Context context) {
        this(context, null);
    }

    public MyButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Reads index 0 of MyTextView's attribute set, and the array is recycled as soon as that
        // single value is out.
        TypedArray array = context.obtainStyledAttributes(attrs, com.calmevel.morespace.hub.R.styleable.MyTextView, defStyle, 0);
        boolean bold = array.getBoolean(0, false);
        array.recycle();
        UserPreferences.getInstance().setBold(this, bold);
    }

}
