/*
 * Shows a saved Draft as a row with a board label, a title and a relative creation time. A click
 * reopens the draft in PublishBoardContentActivity. When the owner supplies a long-click listener,
 * each row is tagged with its draft and adapter position so that one shared listener can tell
 * which row was pressed.
 */
package com.calmevel.morespace.adapter2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.database.Draft;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.ui.function.publishtopic.PublishBoardContentActivity;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.views.MyTextView;

public class DraftItem implements ItemViewType {

    /**
     * This may be null, in which case rows get no long-click handling and no tags.
     */
    private View.OnLongClickListener longClickListener;

    public DraftItem(View.OnLongClickListener onLongClickListener){
        this.longClickListener = onLongClickListener;
    }

    @Override
    public int getType() {
        return 14;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater, parent);
    }

    public DraftViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_draft, parent, false);
        return new DraftViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        bindDraft((DraftViewHolder) holder, (Draft)object);
    }

    public void bindDraft(DraftViewHolder holder, Draft draft) {
        holder.bind(draft);
    }

    class DraftViewHolder extends RecyclerView.ViewHolder {
        private MyTextView boardNameView;
        private MyTextView titleView;
        private MyTextView publishTimeView;

        DraftViewHolder(View itemView) {
            super(itemView);
            boardNameView = (MyTextView) itemView.findViewById(R.id.draft_item_board_name);
            titleView = (MyTextView) itemView.findViewById(R.id.draft_item_title);
            publishTimeView = (MyTextView) itemView.findViewById(R.id.draft_item_publish_time);
        }

        void bind(final Draft draft) {
            // A blank channelId falls back to the R.string.draft text. Otherwise the channelId
            // itself is shown as the board label.
            if (TextFormatter.isBlank(draft.channelId)){
                boardNameView.setText(R.string.draft);
            }else {
                boardNameView.setText(draft.channelId);
            }
            // Likewise, a blank spaceId shows R.string.topic_no_title, and otherwise the spaceId
            // text is shown as the title.
            if (TextFormatter.isBlank(draft.spaceId)){
                titleView.setText(R.string.topic_no_title);
            }else {
                titleView.setText(draft.spaceId);
            }
            // createTime is read with Double.valueOf and converted by SystemInfoUtils.toMillis
            // before relative formatting.
            publishTimeView.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(draft.createTime))));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The draft and a true status flag are sent under these keys.
                    intent.putExtra("intent_draft", draft);
                    intent.putExtra("intent_draft_status", true);
                    intent.setClass(itemView.getContext(), PublishBoardContentActivity.class);
                    itemView.getContext().startActivity(intent);
                }
            });
            if (longClickListener != null){
                itemView.setTag(R.id.icc_tag_draft,draft);
                // The position is recorded at this bind, via getAdapterPosition, for the
                // long-click listener to read from the row's tags.
                itemView.setTag(R.id.icc_tag_position, getAdapterPosition());
                itemView.setOnLongClickListener(longClickListener);
            }
        }
    }
}
