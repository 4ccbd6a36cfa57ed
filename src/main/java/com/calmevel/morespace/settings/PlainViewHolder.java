/*
 * Wraps a row view in a RecyclerView.ViewHolder without looking up any child views.
 */
package com.calmevel.morespace.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PlainViewHolder extends RecyclerView.ViewHolder {

    public PlainViewHolder(View vIew) {
        super(vIew);
    }
}
