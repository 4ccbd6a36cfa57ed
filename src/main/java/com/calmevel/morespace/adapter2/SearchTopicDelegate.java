/*
 * Renders a topic search result with type code 7. The title, and the body when present, are
 * highlighted through TextFormatter.highlightKeyword. The row also shows the reply count and a
 * relative publish time. Tapping the row opens TopicDetailActivity for the topic, with its board's
 * name as the toolbar title.
 */
package com.calmevel.morespace.adapter2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.SearchTopic;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.views.MyTextView;

public class SearchTopicDelegate implements ItemViewType {

    @Override
    public int getType() {
        return 7;
    }

    public SearchTopicHolder createSearchTopicHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_search_topic, parent, false);
        return new SearchTopicHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bindSearchTopic((SearchTopicHolder) holder, (SearchTopic) item);
    }

    public void bindSearchTopic(SearchTopicHolder holder, SearchTopic topic) {
        holder.bind(topic);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createSearchTopicHolder(inflater, parent);
    }

    class SearchTopicHolder extends RecyclerView.ViewHolder {

        private MyTextView commentCountView;
        private MyTextView titleView;
        private MyTextView contentView;
        private MyTextView timeView;

        SearchTopicHolder(View view) {
            super(view);
            commentCountView = (MyTextView) view.findViewById(R.id.search_topic_item_comment_amount);
            titleView = (MyTextView) view.findViewById(R.id.search_topic_item_title);
            contentView = (MyTextView) view.findViewById(R.id.search_topic_item_content);
            timeView = (MyTextView) view.findViewById(R.id.search_topic_item_publish_time);
        }

        void bind(final SearchTopic topic) {
            commentCountView.setText(topic.replies_count);

            titleView.setText(TextFormatter.highlightKeyword(itemView.getContext(), topic.title));
            // A blank body hides the content view. The else branch makes it visible again because
            // the holder may come from a row that hid it.
            if (TextFormatter.isBlank(topic.body)) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(TextFormatter.highlightKeyword(itemView.getContext(), topic.body));
            }

            // A non-blank ts is parsed as a double and converted by SystemInfoUtils.toMillis
            // before formatting, so text that is not numeric throws NumberFormatException. A blank
            // ts clears the text left over from a reused row.
            if (!TextFormatter.isBlank(topic.ts)) {
                double ts = Double.valueOf(topic.ts);
                timeView.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(ts)));
            } else {
                timeView.setText("");
            }

            // A new listener is created on each bind and captures this topic. topic.board must be
            // non-null when the row is tapped.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(itemView.getContext(), TopicDetailActivity.class);
                    intent.putExtra("intent_toolbar_titile", topic.board.name);
                    intent.putExtra("intent_topic_id", topic.id);
                    itemView.getContext().startActivity(intent);
                }
            });
        }
    }
}
