/*
 * Renders a section title row with type code 2. When the row is tapped, the title and id are put
 * into an intent, and the id picks the destination: "0" opens TopicsContentActivity, "1" does
 * nothing, and any other id opens BoardContentActivity.
 */
package com.calmevel.morespace.adapter2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.TopicBoardTitle;
import com.calmevel.morespace.ui.fragment.board.BoardContentActivity;
import com.calmevel.morespace.ui.fragment.home.TopicsContentActivity;
import com.calmevel.morespace.views.MyTextView;

public class TopicBoardTitleDelegate implements ItemViewType {

    @Override
    public int getType() {
        return 2;
    }

    public TopicBoardTitleHolder createTopicBoardTitleHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_topic_board_title, parent, false);
        return new TopicBoardTitleHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bindTopicBoardTitle((TopicBoardTitleHolder) holder, (TopicBoardTitle) item);
    }

    public void bindTopicBoardTitle(TopicBoardTitleHolder holder, TopicBoardTitle topicBoardTitle) {
        holder.bind(topicBoardTitle);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createTopicBoardTitleHolder(inflater, parent);
    }

    class TopicBoardTitleHolder extends RecyclerView.ViewHolder {

        MyTextView titleView;

        TopicBoardTitleHolder(View view) {
            super(view);
            titleView = (MyTextView) view.findViewById(R.id.topic_board_item_title);
        }

        void bind(final TopicBoardTitle boardTitle) {
            titleView.setText(boardTitle.title);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Both extras are set before the switch, so TopicsContentActivity also
                    // receives a board id of "0".
                    intent.putExtra("intent_toolbar_titile", boardTitle.title);
                    intent.putExtra("intent_board_id", boardTitle.id);
                    // A null id throws NullPointerException on the String switch.
                    switch (boardTitle.id) {
                        case "0":
                            intent.setClass(itemView.getContext(), TopicsContentActivity.class);
                            itemView.getContext().startActivity(intent);
                            break;
                        case "1":
                            break;
                        default:
                            intent.setClass(itemView.getContext(), BoardContentActivity.class);
                            itemView.getContext().startActivity(intent);
                            break;
                    }
                }
            });
        }
    }
}
