/*
 * Renders a reaction notification row: the delegate inflates item_view_inform_reacted into a
 * holder and binds a Notification to it. The row shows the notifier's avatar and name, a relative
 * time, and, when the reaction string matches one of five known names, the matching emoji view.
 * Holders are recycled, so each bind sets every field again, and the avatar always gets a listener
 * that opens the notifier's profile. bindViewHolder casts holder and data without checks, so it
 * expects holders from createViewHolder and Notification data.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Notification;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ViewHelper;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class InformReactedDelegate implements ItemViewType {

    @Override
    public int getType() {
        // Fixed view-type id, distinct from the 16 and 18 used by the sibling delegates in this
        // package.
        return 17;
    }

    public InformReactedHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_inform_reacted, parent, false);
        return new InformReactedHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object data) {
        this.bindNotification((InformReactedHolder) holder, (Notification) data);
    }

    public void bindNotification(InformReactedHolder holder, Notification data) {
        holder.bind(data);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return this.inflateHolder(inflater, parent);
    }

    class InformReactedHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatar;
        private MyTextView author;
        private MyTextView publishTime;

        /**
         * Only the avatar, author and time views are cached; the five emoji views are looked up by
         * id on each bind instead.
         */
        InformReactedHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.inform_reacted_avatar);
            author = (MyTextView) itemView.findViewById(R.id.inform_reacted_author);
            publishTime = (MyTextView) itemView.findViewById(R.id.inform_reacted_publish_time);
        }

        void bind(final Notification notification) {
            avatar.setImageURI(notification.notifier.avatar.url + TextFormatter.buildImageResizeParam(avatar));
            // A full-width colon is appended directly to the username rather than through a string
            // resource.
            author.setText(notification.notifier.username + "：");
            // ts is parsed as a double and converted with SystemInfoUtils.toMillis before being
            // formatted as relative time.
            publishTime.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notification.ts))));
            // Switching on a String calls hashCode on it, so a null reaction throws
            // NullPointerException. Each case shows its own emoji and hides the other four, so a
            // recycled holder never shows two; for example, binding "joy" after "scream" leaves
            // only joy visible.
            switch (notification.content.reaction) {
                case "thinking_face": {
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thinking).setVisibility(View.VISIBLE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_scream).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_joy).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thumbsdown).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thumbsup).setVisibility(View.GONE);
                    break;
                }
                case "scream": {
                    this.itemView.findViewById(R.id.inform_reacted_emoji_scream).setVisibility(View.VISIBLE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thinking).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_joy).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thumbsdown).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thumbsup).setVisibility(View.GONE);
                    break;
                }
                case "joy": {
                    this.itemView.findViewById(R.id.inform_reacted_emoji_joy).setVisibility(View.VISIBLE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_scream).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thinking).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thumbsdown).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thumbsup).setVisibility(View.GONE);
                    break;
                }
                case "thumbsdown": {
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thumbsdown).setVisibility(View.VISIBLE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_joy).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_scream).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thinking).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thumbsup).setVisibility(View.GONE);
                    break;
                }
                case "thumbsup": {
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thumbsup).setVisibility(View.VISIBLE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thumbsdown).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_joy).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_scream).setVisibility(View.GONE);
                    this.itemView.findViewById(R.id.inform_reacted_emoji_thinking).setVisibility(View.GONE);
                    break;
                }
                // An unrecognized reaction changes no emoji view. The row then keeps whatever
                // visibility the layout or the previous binding left, such as the earlier
                // notification's emoji.
                default:
            }
            // Set on every bind, so it replaces the listener from any earlier notification and
            // opens this notification's notifier profile.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHelper.openProfile(itemView.getContext(), notification.notifier);
                }
            });
        }
    }
}
