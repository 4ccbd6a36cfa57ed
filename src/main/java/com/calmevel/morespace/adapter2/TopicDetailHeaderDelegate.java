/*
 * Renders the header row of a topic detail list. bindViewHolder casts the item to
 * TopicDetailResponse and fills in the author's avatar, name and bio, the board name and a
 * relative post time. The avatar gets a listener that opens MyProfileActivity with the author, but
 * only when the delegate was built with clickableAvatar false, which is also the no-argument
 * default.
 */
package com.calmevel.morespace.adapter2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.TopicDetailResponse;
import com.calmevel.morespace.ui.fragment.me.MyProfileActivity;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class TopicDetailHeaderDelegate implements ItemViewType {

    /**
     * False with the no-argument constructor. Only when it is false does bindData attach the
     * profile-opening listener to the avatar.
     */
    private boolean clickableAvatar;

    public TopicDetailHeaderDelegate() {
    }

    public TopicDetailHeaderDelegate(boolean clickableAvatar) {
        this.clickableAvatar = clickableAvatar;
    }

    @Override
    public int getType() {
        // Fixed view-type code for the topic detail header.
        return 19;
    }

    public HeaderViewHolder createHeaderHolder(LayoutInflater inflater, ViewGroup parent) {
        View topicView = inflater.inflate(R.layout.item_view_topic_detail_header, parent, false);
        return new HeaderViewHolder(topicView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
         bindHeader((HeaderViewHolder) holder, (TopicDetailResponse) item);
    }

    public void bindHeader(HeaderViewHolder holder, TopicDetailResponse item) {
        holder.bindData(item);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHeaderHolder(inflater, parent);
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView avatarView;
        private MyTextView authorView;
        private MyTextView timeView;
        private MyTextView boardView;
        private MyTextView bioView;

        HeaderViewHolder (View itemView) {
            super(itemView);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.topic_detail_header_avatar);
            authorView = (MyTextView) itemView.findViewById(R.id.topic_detail_header_author);
            boardView = (MyTextView) itemView.findViewById(R.id.topic_detail_header_board);
            timeView = (MyTextView) itemView.findViewById(R.id.topic_detail_header_time);
            bioView = (MyTextView) itemView.findViewById(R.id.topic_detail_header_author_bio);
        }

        void bindData(final TopicDetailResponse item) {
            // item.user, its avatar and item.board are dereferenced without checks, so each must
            // be non-null. The avatar URL gets the same resize parameter used for other images.
            avatarView.setImageURI(item.user.avatar.url + TextFormatter.buildImageResizeParam(avatarView));
            authorView.setText(item.user.username);
            boardView.setText(item.board.name);
            // ts goes through Double.valueOf, then SystemInfoUtils.toMillis, and the result is
            // shown through formatRelativeTime.
            timeView.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(item.ts))));
            if (!clickableAvatar) {
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(itemView.getContext(), MyProfileActivity.class);
                        // The whole user object goes into the intent for the profile screen.
                        intent.putExtra("intent_user", item.user);
                        itemView.getContext().startActivity(intent);
                    }
                });
            }
            // A blank bio hides its view entirely. Otherwise the view is set visible again,
            // because a reused holder may have hidden it.
            if (!TextFormatter.isBlank(item.user.bio)) {
                bioView.setVisibility(View.VISIBLE);
                bioView.setText(item.user.bio);
            } else {
                bioView.setVisibility(View.GONE);
            }
        }
    }
}
