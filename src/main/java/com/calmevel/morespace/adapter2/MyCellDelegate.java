/*
 * Renders a menu cell from a MyCell model: an optional left icon, a title and an optional
 * more-arrow. The whole row becomes clickable when the delegate was given a listener.
 */
package com.calmevel.morespace.adapter2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.MyCell;
import com.calmevel.morespace.views.MyTextView;

public class MyCellDelegate implements ItemViewType {
    /**
     * May be null, in which case bind attaches neither tag nor listener to the row.
     */
    private View.OnClickListener clickListener;


    public MyCellDelegate(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getType() {
        return 32;
    }

    public MyCellHolder createHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.item_view_my_cell, parent, false);
        return new MyCellHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bind((MyCellHolder) holder, (MyCell) item);
    }

    public void bind(MyCellHolder holder, MyCell item) {
        holder.bind(item);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        return createHolder(layoutInflater, parent);
    }

    class MyCellHolder extends RecyclerView.ViewHolder {
        private Context context;
        private ImageView leftIconView;
        private MyTextView titleView;
        private ImageView moreIconView;

        MyCellHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            leftIconView = (ImageView) itemView.findViewById(R.id.user_list_left_icon);
            titleView = (MyTextView) itemView.findViewById(R.id.user_list_title);
            moreIconView = (ImageView) itemView.findViewById(R.id.user_has_more);
        }


        /**
         * Visibility is set in both branches of each check, so a recycled holder never keeps the
         * icon or arrow state of its previous cell.
         */
        void bind(final MyCell myCell) {
            // an icon id of 0 means the cell has no left icon
            if (myCell.LeftIcon == 0) {
                leftIconView.setVisibility(View.GONE);
            } else {
                leftIconView.setVisibility(View.VISIBLE);
                // LeftIcon is used as a drawable resource id, resolved through the holder's
                // context and set as the view's background.
                leftIconView.setBackgroundDrawable(context.getResources().getDrawable(myCell.LeftIcon));
            }
            titleView.setText(myCell.title);
            if (myCell.isHasMore) {
                moreIconView.setVisibility(View.VISIBLE);
            } else {
                moreIconView.setVisibility(View.GONE);
            }
            // The cell is stored on the row under icc_tag_user_item, so the one shared listener
            // can tell which cell was tapped.
            if (clickListener != null) {
                itemView.setTag(R.id.icc_tag_user_item, myCell);
                itemView.setOnClickListener(clickListener);
            }
        }

    }
}
