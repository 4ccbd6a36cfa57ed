/*
 * Renders the body of a topic detail with type code 20. The title is shown in a text view. The
 * body, with @-mentions first passed through TextFormatter.replaceMentionsWithNames, is loaded
 * into a MoreWebView through loadContent together with the row's context.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.TopicDetailResponse;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.views.MoreWebView;
import com.calmevel.morespace.views.MyTextView;

public class TopicDetailBodyDelegate implements ItemViewType {

    @Override
    public int getType() {
        return 20;
    }

    public TopicDetailBodyHolder createTopicDetailBodyHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_topic_detail_body, parent, false);
        return new TopicDetailBodyHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bindTopicDetailBody((TopicDetailBodyHolder) holder, (TopicDetailResponse) item);
    }

    public void bindTopicDetailBody(TopicDetailBodyHolder holder, TopicDetailResponse response) {
        holder.bind(response);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createTopicDetailBodyHolder(inflater, parent);
    }

    class TopicDetailBodyHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the text loaded by the most recent bind.
         */
        private String bodyText;
        private MyTextView titleView;
        private MoreWebView bodyView;

        TopicDetailBodyHolder(View view) {
            super(view);
            titleView = (MyTextView) view.findViewById(R.id.topic_detail_body_title);
            bodyView = (MoreWebView) view.findViewById(R.id.topic_detail_body_body);
        }

        void bind(TopicDetailResponse data) {
            titleView.setText(data.title);

            // data.body must be non-null. Text without an '@' skips the mention replacement and is
            // loaded unchanged.
            if (data.body.contains("@")) {
                bodyText = TextFormatter.replaceMentionsWithNames(data.body);
            } else {
                bodyText = data.body;
            }
            bodyView.loadContent(bodyText, itemView.getContext());
        }
    }
}
