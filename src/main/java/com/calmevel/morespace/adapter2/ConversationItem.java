/*
 * Shows one chat conversation as a row with the partner's avatar and name, the relative time of
 * the last message, an unread badge and a text preview. bind reads the current user's id from
 * UserPreferences so it can hide the badge for the user's own messages. A click opens
 * PrivateLetterActivity with the conversation partner in the intent.
 */
package com.calmevel.morespace.adapter2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Conversation;
import com.calmevel.morespace.ui.function.im.PrivateLetterActivity;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ConversationItem implements ItemViewType {

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater,parent);
    }

    public ConversationViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_chat, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        bindConversation((ConversationViewHolder) holder, (Conversation) object);
    }

    public void bindConversation(ConversationViewHolder holder, Conversation conversation) {
        holder.bind(conversation);
    }

    class ConversationViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatarView;
        private MyTextView nameView;
        private MyTextView contentView;
        private MyTextView timeView;
        private MyTextView unreadView;

        ConversationViewHolder(View itemView) {
            super(itemView);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.chat_item_avatar);
            nameView = (MyTextView) itemView.findViewById(R.id.chat_item_name);
            timeView = (MyTextView) itemView.findViewById(R.id.chat_item_time);
            contentView = (MyTextView) itemView.findViewById(R.id.chat_item_content);
            unreadView = (MyTextView) itemView.findViewById(R.id.chat_item_unread_count);
        }

        void bind(final Conversation conversation) {
            // conversation.partner and its avatar must be non-null. The avatar URL gets a resize
            // suffix computed for the avatar view.
            avatarView.setImageURI(conversation.partner.avatar.url + TextFormatter.buildImageResizeParam(avatarView));
            nameView.setText(conversation.partner.username);
            // The timestamp goes through Double.valueOf, is scaled by 1000 and is cast to long,
            // which truncates it. A value of 12.3456 becomes 12345, and that is the value given to
            // formatRelativeTime.
            timeView.setText(TextFormatter.formatRelativeTime((long)(Double.valueOf(conversation.top_message.ts) * 1000)));
            // The current user's id is compared below with the last message's sender id.
            String senderId = UserPreferences.getInstance().getCurrentSession(true).id;
            // unread badge is hidden when the last message was sent by the current user
            if (conversation.unread_count == 0 || conversation.top_message.sender.id.equals(senderId)){
                unreadView.setVisibility(View.GONE);
            } else{
                unreadView.setVisibility(View.VISIBLE);
                // Above 99 the badge stays visible but its text is set to null, so a count of 100
                // shows an empty badge while 99 shows "99".
                if (conversation.unread_count > 99){
                    unreadView.setText(null);
                }else {
                    unreadView.setText(String.valueOf(conversation.unread_count));
                }
            }

            // media_type must not be null, because a switch on a null String throws
            // NullPointerException. Only "text" shows the message itself. Each other listed type
            // shows its own fixed bracketed label, and any unlisted type falls to the default
            // label.
            switch (conversation.top_message.media_type) {
                case "text":
                    contentView.setText(conversation.top_message.text);
                    break;
                case "audio":
                    contentView.setText("[语音]");
                    break;
                case "image":
                    contentView.setText("[图片]");
                    break;
                case "video":
                    contentView.setText("[视频]");
                    break;
                case "location":
                    contentView.setText("[位置]");
                    break;
                default:
                    contentView.setText("[未知消息]");
            }

            // The listener is replaced on every bind so that the click opens the partner of the
            // conversation now bound.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(itemView.getContext(), PrivateLetterActivity.class);
                    intent.putExtra("intent_user", conversation.partner);
                    itemView.getContext().startActivity(intent);
                }
            });

        }
    }
}
