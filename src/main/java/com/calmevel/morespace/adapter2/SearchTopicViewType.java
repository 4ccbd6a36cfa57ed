/*
 * Item view type for a topic in search results. Its type id is the layout resource id, which is
 * also what createHolder inflates, so the id and the layout cannot drift apart. bindViewHolder
 * casts the item to SearchTopic, and the holder fills the title, the optional body, the publish
 * time and the space name, then sets a click that opens PreviewTopicActivity for that topic.
 */
package com.calmevel.morespace.adapter2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.PreviewTopicActivity;
import com.calmevel.morespace.network.response.model.SearchTopic;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.views.MyTextView;

public class SearchTopicViewType implements ItemViewType {
    @Override
    public int getType() {
        return R.layout.item_view_hub_search_topic;
    }

    public SearchTopicHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(getType(), parent, false);
        return new SearchTopicHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object o) {
        bindTopic((SearchTopicHolder) holder, (SearchTopic) o);
    }

    public void bindTopic(SearchTopicHolder holder, SearchTopic topic) {
        holder.bind(topic);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater, parent);
    }

    class SearchTopicHolder extends RecyclerView.ViewHolder {
        private MyTextView titleView, contentView, timeView, spaceView;

        SearchTopicHolder(View itemView) {
            super(itemView);
            titleView = (MyTextView) itemView.findViewById(R.id.search_topic_item_title);
            contentView = (MyTextView) itemView.findViewById(R.id.search_topic_item_content);
            timeView = (MyTextView) itemView.findViewById(R.id.topic_item_publish_time);
            spaceView = (MyTextView) itemView.findViewById(R.id.topic_item_space);

        }

        void bind(final SearchTopic topic) {

            // Title and body pass through highlightKeyword with only the context and the text; no
            // keyword is passed from here.
            titleView.setText(TextFormatter.highlightKeyword(itemView.getContext(), topic.title));

            // Visibility is set in both branches because holders are recycled: a holder that hid
            // the body for a blank topic must show it again for the next topic that has one.
            if (TextFormatter.isBlank(topic.body)) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(TextFormatter.highlightKeyword(itemView.getContext(), topic.body));
            }
            // ts arrives as a string; it is parsed with Double.valueOf, converted by
            // SystemInfoUtils.toMillis and then formatted by formatRelativeTime. A non-numeric ts
            // throws NumberFormatException here, and a blank ts clears the text so a recycled row
            // shows no stale time.
            if (!TextFormatter.isBlank(topic.ts)) {
                timeView.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(topic.ts))));
            } else {
                timeView.setText("");
            }
            // A topic without a space clears the label, again so recycled rows show nothing stale;
            // the click still passes the possibly null space as an extra.
            if (topic.space != null) {
                spaceView.setText(topic.space.name);
            } else {
                spaceView.setText("");
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(itemView.getContext(), PreviewTopicActivity.class);
                    // The activity gets only the topic id and its space, not the whole
                    // SearchTopic.
                    intent.putExtra("intent_topic_id", topic.id);
                    intent.putExtra("intent_space", topic.space);
                    itemView.getContext().startActivity(intent);
                }
            });
        }

    }
}
