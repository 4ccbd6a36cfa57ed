/*
 * Embeds a horizontally scrolling list of special topics as one row of an outer list. Each holder
 * builds its own inner RecyclerView setup once: a horizontal LinearLayoutManager and a MoreAdapter
 * with SpecialTopic items drawn by SpecialTopicDelegate. Each bind only swaps in the response's
 * topic list and refreshes the inner list.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.SpecialTopicsResponse;
import com.calmevel.morespace.network.response.model.SpecialTopic;

public class HorizontalScrollItem implements ItemViewType {

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater,parent);
    }

    public HorizontalScrollViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_horizontal_scroll,parent,false);
        return new HorizontalScrollViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        bindSpecialTopics((HorizontalScrollViewHolder)holder,(SpecialTopicsResponse) object);
    }

    public void bindSpecialTopics(HorizontalScrollViewHolder holder, SpecialTopicsResponse specialTopics) {
        holder.bind(specialTopics);
    }

    class HorizontalScrollViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView recyclerView;
        /**
         * Owned by this holder and built once in the constructor, so the delegate registration is
         * not repeated when the holder is rebound.
         */
        private MoreAdapter adapter;

        HorizontalScrollViewHolder(View itemView) {
            super(itemView);
            recyclerView  = (RecyclerView) itemView.findViewById(R.id.horizontal_scroll_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext());
            // horizontal list
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new MoreAdapter();
            // Items whose class is SpecialTopic are drawn by a SpecialTopicDelegate in the inner
            // list.
            adapter.register(SpecialTopic.class, new SpecialTopicDelegate());
            recyclerView.setAdapter(adapter);
        }

        void bind(SpecialTopicsResponse specialTopics) {
            // The inner list's items are replaced with specialTopics.special_topics, and the whole
            // inner list is then refreshed by notifyDataSetChanged.
            adapter.setItems(specialTopics.special_topics);
            adapter.notifyDataSetChanged();
        }

    }
}
