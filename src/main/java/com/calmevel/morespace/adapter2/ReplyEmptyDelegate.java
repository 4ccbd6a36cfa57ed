/*
 * Supplies a placeholder row for an empty reply list: it inflates item_view_reply_empty and binds
 * no data to it.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.ReplyEmpty;

public class ReplyEmptyDelegate implements ItemViewType {

    @Override
    public int getType() {
        // Uses the layout resource id itself as the view-type code, and the same id is inflated in
        // createEmptyHolder. Resource ids are large values, so this code is far from the small
        // integers the other delegates return.
        return R.layout.item_view_reply_empty;
    }

    public ReplyEmptyViewHolder createEmptyHolder(LayoutInflater inflater, ViewGroup parent) {
        View topicView = inflater.inflate(getType(), parent, false);
        return new ReplyEmptyViewHolder(topicView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
         // The cast to ReplyEmpty still runs even though the item is unused, so a wrongly typed
         // item throws ClassCastException.
         bindEmpty((ReplyEmptyViewHolder) holder, (ReplyEmpty) item);
    }

    /**
     * Nothing to bind; the row shows only what its layout defines.
     */
    public void bindEmpty(ReplyEmptyViewHolder holder, ReplyEmpty item) {
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createEmptyHolder(inflater, parent);
    }

    class ReplyEmptyViewHolder extends RecyclerView.ViewHolder {

        public ReplyEmptyViewHolder (View itemView) {
            super(itemView);
        }

    }
}
