/*
 * Item view type with fixed id 13 that shows a reply in the user's profile list. createViewHolder
 * inflates the reply layout into a ProfileReplyHolder, and bindViewHolder casts the holder and the
 * item to Replies before the holder fills the title and body. Binding also replaces the reply's
 * user with a copy of the session user and installs a click listener that opens
 * ReviewReplyActivity with the topic and the reply as extras. The casts require the adapter to
 * route only Replies items to this type.
 */
package com.calmevel.morespace.adapter2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.ui.fragment.home.ReviewReplyActivity;
import com.calmevel.morespace.util.ClickableSpanTouchListener;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.views.MyTextView;

public class ProfileReplyViewType implements ItemViewType {
    @Override
    public int getType() {
        return 13;
    }

    public ProfileReplyHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_view_my_profile_reply, parent, false);
        return new ProfileReplyHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object o) {
        bindReply((ProfileReplyHolder) holder, (Replies) o);
    }

    public void bindReply(ProfileReplyHolder holder, Replies replies) {
        holder.bind(replies);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater, parent);
    }

    class ProfileReplyHolder extends RecyclerView.ViewHolder {
        private MyTextView titleView, contentView;

        ProfileReplyHolder(View itemView) {
            super(itemView);
            titleView = (MyTextView) itemView.findViewById(R.id.profile_reply_title);
            contentView = (MyTextView) itemView.findViewById(R.id.profile_reply_content);
        }

        void bind(final Replies replies) {
            titleView.setText(replies.topic.title);
            // The shared ClickableSpanTouchListener instance handles touches on the body text,
            // which may carry spans produced by TextFormatter.linkifyAll.
            contentView.setOnTouchListener(ClickableSpanTouchListener.getInstance());
            if (replies.attachment != null) {
                // Image replies show a localized image label followed by the raw body, without
                // linkifying; any other attachment type, or no attachment at all, gets the
                // linkified body.
                if (replies.attachment.type.equals("image")) {
                    contentView.setText(itemView.getContext().getString(R.string.image_reply) + replies.body);
                } else {
                    contentView.setText(TextFormatter.linkifyAll(replies.body));
                }
            } else {
                contentView.setText(TextFormatter.linkifyAll(replies.body));
            }
            // This mutates the bound item: the reply's user is overwritten with a cloned session
            // user before the reply is put into the click intent, so the activity receives the
            // session user rather than the one that came with the reply.
            replies.user = UserPreferences.getInstance().getSession().cloneUser();
            // A new listener is set on each bind, so a recycled holder always opens the reply it
            // currently shows; the whole Replies object is passed under the replies-id key.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(itemView.getContext(), ReviewReplyActivity.class);
                    intent.putExtra("intent_from_noti", true);
                    intent.putExtra("intent_topic", replies.topic);
                    intent.putExtra("intent_replies_id", replies);
                    itemView.getContext().startActivity(intent);
                }
            });
        }
    }
}
