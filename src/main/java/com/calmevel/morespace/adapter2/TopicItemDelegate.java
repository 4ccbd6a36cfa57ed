/*
 * Renders topic rows: a read or unread dot, reply count, title, author, board, relative post time
 * and an optional thumbnail. The constructor used picks one option only. A click listener replaces
 * the default tap, a long-click listener is attached along with the row's adapter position, or
 * hideBoard hides the board name. The default tap opens TopicDetailActivity with the board name
 * and topic id, marks the topic read in TopicReadDatabase and posts a TopicEvent on the EventBus.
 */
package com.calmevel.morespace.adapter2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.database.TopicReadDatabase;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.home.TopicEvent;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class TopicItemDelegate implements ItemViewType {

    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;
    /**
     * Settable only through its own constructor, so a delegate that hides the board always uses
     * the default tap and has no long-click.
     */
    private boolean hideBoard;

    public TopicItemDelegate() {
    }

    public TopicItemDelegate(View.OnClickListener clickListener) {
        itemClickListener = clickListener;
    }

    public TopicItemDelegate(View.OnLongClickListener longClickListener) {
        itemLongClickListener = longClickListener;
    }

    public TopicItemDelegate(boolean hideBoard) {
        this.hideBoard = hideBoard;
    }

    @Override
    public int getType() {
        // Fixed view-type code for topic rows.
        return 1;
    }

    public TopicViewHolder createTopicHolder(LayoutInflater inflater, ViewGroup parent) {
        View topicView = inflater.inflate(R.layout.item_view_topic, parent, false);
        return new TopicViewHolder(topicView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
         bindTopic((TopicViewHolder) holder, (Topic) item);
    }

    public void bindTopic(TopicViewHolder holder, Topic topic) {
        holder.bind(topic);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createTopicHolder(inflater, parent);
    }

    class TopicViewHolder extends RecyclerView.ViewHolder {

        private View shotView;
        private MyTextView titleView;
        private MyTextView authorView;
        private MyTextView boardView;
        private MyTextView commentCountView;
        private MyTextView publishTimeView;
        private View readIndicator;
        private SimpleDraweeView thumbImage;

        TopicViewHolder (View itemView) {
            super(itemView);
            readIndicator = itemView.findViewById(R.id.topic_item_view_read);
            shotView = itemView.findViewById(R.id.topic_item_shot);
            commentCountView = (MyTextView) itemView.findViewById(R.id.topic_item_comment_amount);
            titleView = (MyTextView) itemView.findViewById(R.id.topic_item_title);
            authorView = (MyTextView) itemView.findViewById(R.id.topic_item_author);
            boardView = (MyTextView) itemView.findViewById(R.id.topic_item_board);
            publishTimeView = (MyTextView) itemView.findViewById(R.id.topic_item_publish_time);
            thumbImage = (SimpleDraweeView) itemView.findViewById(R.id.topic_item_thumb_image);
            // Decided once per holder, since hideBoard never changes after construction; the view
            // with id dot follows the board view's visibility.
            if (hideBoard) {
                boardView.setVisibility(View.GONE);
                itemView.findViewById(R.id.dot).setVisibility(View.GONE);
            } else {
                boardView.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.dot).setVisibility(View.VISIBLE);
            }
        }

        void bind(final Topic topic) {
            // Read state is checked on every bind: a gray dot for read topics, red for unread.
            if (TopicReadDatabase.isTopicRead(topic)) {
                readIndicator.setBackgroundResource(R.drawable.shape_dot_gary);
            } else {
                readIndicator.setBackgroundResource(R.drawable.shape_dot_red);
            }
            commentCountView.setText(topic.replies_count);
            titleView.setText(topic.title);
            // A blank username hides the whole shotView group, leaving authorView's old text in
            // place but out of sight.
            if (TextFormatter.isBlank(topic.user.username)) {
                shotView.setVisibility(View.GONE);
            } else {
                shotView.setVisibility(View.VISIBLE);
                authorView.setText(topic.user.username);
            }
            // topic.board and topic.user are dereferenced without checks, so both must be
            // non-null.
            boardView.setText(topic.board.name);
            publishTimeView.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(topic.ts))));
            // The thumbnail shows only when an attachment URL is present, with the resize
            // parameter appended; otherwise its view is removed from layout.
            if (!TextFormatter.isBlank(topic.attachment_url)) {
                thumbImage.setVisibility(View.VISIBLE);
                thumbImage.setImageURI(topic.attachment_url + TextFormatter.buildImageResizeParam(thumbImage));
            } else {
                thumbImage.setVisibility(View.GONE);
            }
            // The topic is stored under icc_tag_topic so a listener passed in from outside can
            // find the tapped topic.
            itemView.setTag(R.id.icc_tag_topic, topic);
            if (itemClickListener != null) {
                itemView.setOnClickListener(itemClickListener);
            } else {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(itemView.getContext(), TopicDetailActivity.class);
                        intent.putExtra("intent_toolbar_titile", topic.board.name);
                        intent.putExtra("intent_topic_id", topic.id);
                        itemView.getContext().startActivity(intent);
                        // The topic is marked read after the detail screen starts. This handler
                        // does not repaint the dot itself; the row turns gray only when bind runs
                        // again.
                        TopicReadDatabase.markTopicRead(topic);
                        EventBus.getInstance().post(new TopicEvent(topic));
                    }
                });
            }
            if (itemLongClickListener != null) {
                // The position is taken when the row is bound and stored for the long-click
                // listener, so it reflects the row's place at that moment.
                itemView.setTag(R.id.icc_tag_position, getAdapterPosition());
                itemView.setOnLongClickListener(itemLongClickListener);
            }
        }
    }
}
