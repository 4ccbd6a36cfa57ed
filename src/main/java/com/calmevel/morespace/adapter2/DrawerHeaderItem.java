/*
 * Shows a plain String as a drawer section title. bindViewHolder casts the list item to String and
 * the holder puts it in its single text view.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.views.MyTextView;

public class DrawerHeaderItem implements ItemViewType {

    @Override
    public int getType() {
        // This code differs from those of BannerItem, DraftItem and the other item classes beside
        // it.
        return 28;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater,parent);
    }

    public DrawerHeaderViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_drawer_header, parent, false);
        return new DrawerHeaderViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        // The item must be a String, or the cast throws ClassCastException.
        bindHeader((DrawerHeaderViewHolder)holder,(String) object);
    }

    public void bindHeader(DrawerHeaderViewHolder holder, String title) {
        holder.bind(title);
    }

    class DrawerHeaderViewHolder extends RecyclerView.ViewHolder {
        MyTextView typeView;

        DrawerHeaderViewHolder(View itemView) {
            super(itemView);
            typeView = (MyTextView) itemView.findViewById(R.id.drawer_header_type);
        }

        void bind(String title) {
            // A null title leaves the text view empty.
            typeView.setText(title);
        }
    }
}
