/*
 * Looks up and caches the child views of a settings row: the icon, title, status, switch, more
 * icon and enter icon. They are public fields so that adapter code can set them directly. Any id
 * missing from the inflated layout leaves its field null, so callers must check for null before
 * using a view that a given row layout lacks.
 */
package com.calmevel.morespace.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.views.MyTextView;

public class SettingViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public MyTextView titleView;
    public MyTextView statusView;
    public Switch switchView;
    public ImageView moreIcon;
    public ImageView enterIcon;

    public SettingViewHolder(View v) {
        super(v);
        icon = (ImageView) v.findViewById(R.id.my_item_icon);
        moreIcon = (ImageView) v.findViewById(R.id.iv_has_more);
        titleView = (MyTextView) v.findViewById(R.id.my_item_title);
        statusView = (MyTextView) v.findViewById(R.id.my_item_status);
        enterIcon = (ImageView) v.findViewById(R.id.iv_enter);
        switchView = (Switch) v.findViewById(R.id.sw);
    }
}
