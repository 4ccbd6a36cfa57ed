/*
 * Renders a special-topic row with type code 5, showing an image and a name. Tapping the row opens
 * BoardContentActivity, using the special topic's name as the toolbar title and its id as the
 * board id.
 */
package com.calmevel.morespace.adapter2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.SpecialTopic;
import com.calmevel.morespace.ui.fragment.board.BoardContentActivity;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class SpecialTopicDelegate implements ItemViewType {

    @Override
    public int getType() {
        return 5;
    }

    public SpecialTopicHolder createSpecialTopicHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_special_topic, parent, false);
        return new SpecialTopicHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bindSpecialTopic((SpecialTopicHolder) holder, (SpecialTopic) item);
    }

    public void bindSpecialTopic(SpecialTopicHolder holder, SpecialTopic specialTopic) {
        holder.bind(specialTopic);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createSpecialTopicHolder(inflater, parent);
    }

    class SpecialTopicHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView imageView;
        private MyTextView nameView;

        SpecialTopicHolder(View view) {
            super(view);
            imageView = (SimpleDraweeView) view.findViewById(R.id.special_topic_image);
            nameView = (MyTextView) view.findViewById(R.id.special_topic_name);
        }

        void bind(final SpecialTopic data) {
            // data.image must be non-null. A blank URL skips loading and clears the image the
            // view already shows.
            if (!TextFormatter.isBlank(data.image.url)) {
                imageView.setImageURI(data.image.url + TextFormatter.buildImageResizeParam(imageView));
            } else {
                imageView.setImageURI((String) null);
            }
            nameView.setText(data.name);

            // The listener is rebuilt on each bind so that it captures the current data rather
            // than the row's first item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(itemView.getContext(), BoardContentActivity.class);
                    intent.putExtra("intent_toolbar_titile", data.name);
                    intent.putExtra("intent_board_id", data.id);
                    itemView.getContext().startActivity(intent);
                }
            });
        }
    }
}
