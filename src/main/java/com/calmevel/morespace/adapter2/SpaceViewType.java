/*
 * Item view type with fixed id 31 that shows a space with its icon, name and description. A single
 * click listener supplied at construction is shared by every row, and bind stores each row's Space
 * as a view tag so the view handed to that listener carries the row's data. With a null listener,
 * rows are not made clickable.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class SpaceViewType implements ItemViewType {
    /**
     * Optional; when null, no tag or listener is set on any row.
     */
    private View.OnClickListener clickListener;

    public SpaceViewType(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getType() {
        return 31;
    }

    public SpaceHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_view_search_space, parent, false);
        return new SpaceHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object o) {
        bindSpace((SpaceHolder) holder, (Space) o);
    }

    public void bindSpace(SpaceHolder holder, Space space) {
        holder.bind(space);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater, parent);
    }

    class SpaceHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView iconView;
        MyTextView nameView;
        MyTextView descView;

        SpaceHolder(View itemView) {
            super(itemView);
            iconView = (SimpleDraweeView) itemView.findViewById(R.id.drawer_space_icon);
            nameView = (MyTextView) itemView.findViewById(R.id.drawer_space_name);
            descView = (MyTextView) itemView.findViewById(R.id.drawer_space_des);
        }

        void bind(Space space) {
            // space.icon is dereferenced without a check, so every bound Space needs a non-null
            // icon; its URL string is handed to the Fresco view to load.
            iconView.setImageURI(space.icon.url);
            nameView.setText(space.name);
            descView.setText(space.description);
            if (clickListener != null) {
                // The tag is set before the listener, so the view passed to onClick already
                // carries this row's Space under R.id.icc_tag_space.
                itemView.setTag(R.id.icc_tag_space, space);
                itemView.setOnClickListener(clickListener);
            }
        }
    }
}
