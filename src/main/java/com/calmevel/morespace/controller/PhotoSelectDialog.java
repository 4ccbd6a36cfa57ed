/*
 * Shows a vertical list of three centred text rows: take a photo, pick from the album, and cancel.
 * Each row dismisses the dialog first, so the listener's work, such as starting the camera, begins
 * with the dialog already closed. Cancel only dismisses and tells the listener nothing. The layout
 * is built in code in onCreate rather than inflated from XML.
 */
package com.calmevel.morespace.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.ScreenUtils;

/**
 * Asks where a photo comes from: the camera or the album. A choice closes the dialog and is
 * passed to the listener.
 */
public class PhotoSelectDialog extends AppCompatDialog {

    /**
     * Receives the choice made in the dialog.
     */
    public interface PhotoSelectListener {
        void onTakePhoto();

        void onPickPhoto();
    }

    /**
     * The listener is never checked for null, so the two photo rows require one to be passed in.
     */
    private final PhotoSelectListener listener;

    public PhotoSelectDialog(Context context, PhotoSelectListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(buildItem(R.string.dialog_upload_img_photograph, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onTakePhoto();
            }
        }));
        layout.addView(buildItem(R.string.dialog_upload_img_album, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onPickPhoto();
            }
        }));
        layout.addView(buildItem(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        setContentView(layout);
    }

    private TextView buildItem(int textRes, View.OnClickListener clickListener) {
        TextView item = new TextView(getContext());
        item.setText(textRes);
        item.setGravity(Gravity.CENTER);
        // The 16 dp padding is converted to pixels, which gives each row the same size on every
        // screen density.
        int padding = ScreenUtils.dpToPx(16);
        item.setPadding(padding, padding, padding, padding);
        // Full width with wrapped height lets each row fill the dialog horizontally while the rows
        // stack vertically.
        item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        item.setOnClickListener(clickListener);
        return item;
    }
}
