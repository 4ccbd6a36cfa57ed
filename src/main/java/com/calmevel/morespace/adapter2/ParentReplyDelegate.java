/*
 * Renders a reply row that also shows the topic it belongs to. The delegate holds one Topic and
 * one click listener for all its rows and inflates item_view_parent_reply. Each bound Replies gets
 * its text, optional image, author and time, plus the topic's title and thumbnail. Because the
 * topic is shared, every row bound by one delegate shows the same title and thumbnail and tags the
 * same Topic on its content area. bindViewHolder casts holder and data without checks.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.MetaData;
import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ViewHelper;
import com.calmevel.morespace.util.media.ImageSizeUtil;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ParentReplyDelegate implements ItemViewType {

    /**
     * Shared by every holder; bind reads its title and attachment_url and stores it in a view tag
     * for the click listener.
     */
    private Topic topic;
    private View.OnClickListener clickListener;

    public ParentReplyDelegate(Topic topic, View.OnClickListener clickListener) {
        this.topic = topic;
        this.clickListener = clickListener;
    }

    @Override
    public int getType() {
        // Fixed view-type id, distinct from the 16 and 17 used by the sibling delegates in this
        // package.
        return 18;
    }

    public ParentReplyHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_parent_reply, parent, false);
        return new ParentReplyHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object data) {
        this.bindReply((ParentReplyHolder) holder, (Replies) data);
    }

    public void bindReply(ParentReplyHolder holder, Replies data) {
        holder.bind(data);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return this.inflateHolder(inflater, parent);
    }

    class ParentReplyHolder extends RecyclerView.ViewHolder {
        private MyTextView content;
        private MyTextView author;
        private MyTextView name;
        private MyTextView thumbName;
        private SimpleDraweeView image;
        private SimpleDraweeView avatar;
        private SimpleDraweeView thumbImage;
        private MyTextView publishTime;
        private RelativeLayout contentLayout;

        ParentReplyHolder(View itemView) {
            super(itemView);
            content = (MyTextView) itemView.findViewById(R.id.inform_comment_content);
            author = (MyTextView) itemView.findViewById(R.id.inform_comment_author);
            name = (MyTextView) itemView.findViewById(R.id.inform_item_content_name);
            thumbName = (MyTextView) itemView.findViewById(R.id.inform_item_topic_thumb_name);
            image = (SimpleDraweeView) itemView.findViewById(R.id.inform_comment_image);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.inform_comment_avatar);
            thumbImage = (SimpleDraweeView) itemView.findViewById(R.id.inform_item_thumb_image);
            publishTime = (MyTextView) itemView.findViewById(R.id.inform_comment_publish_time);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.inform_item_inform_content_layout);
        }

        /**
         * Sizes the image view to what getFitSize150 returns for meta w and h. Unlike the comment
         * delegate's version it returns nothing, and the click handler below passes the raw meta
         * size instead.
         */
        void applyImageSize(MetaData data) {
            ImageSizeUtil.Size size = ImageSizeUtil.getFitSize150(Double.valueOf(data.w), Double.valueOf(data.h));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
            layoutParams.width = size.width;
            layoutParams.height = size.height;
            image.setLayoutParams(layoutParams);
        }

        void bind(final Replies reply) {

            // A deleted reply shows the gray placeholder. Otherwise the body is linkified with no
            // blank check, and the next step hides the view when the body is blank.
            if (reply.deleted) {
                content.setText(TextFormatter.toGrayText(this.itemView.getContext().getString(R.string.inform_delete)));
            } else {
                content.setText(TextFormatter.linkifyAll(reply.body));   //解析body，添加超链
            }

            // Visibility follows the body only, so a deleted reply with a blank body hides its
            // placeholder too.
            if (TextFormatter.isBlank(reply.body)) {
                content.setVisibility(View.GONE);
            } else {
                content.setVisibility(View.VISIBLE);
            }

            if (reply.attachment != null) {
                image.setVisibility(View.VISIBLE);
                applyImageSize(reply.attachment.meta);
                image.setImageURI(reply.attachment.url + TextFormatter.buildImageResizeParam(image));
                // The listener captures this reply and passes the original meta w and h, converted
                // with Integer.valueOf, to ViewHelper.bindImageView.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHelper.bindImageView(image, reply.attachment.url, Integer.valueOf(reply.attachment.meta.w), Integer.valueOf(reply.attachment.meta.h));
                    }
                });
            } else {
                image.setVisibility(View.GONE);
                // Clearing the listener keeps a recycled holder from acting on a tap with the
                // previous reply's attachment.
                image.setOnClickListener(null);
            }
            avatar.setImageURI(reply.user.avatar.url + TextFormatter.buildImageResizeParam(avatar));
            // Unlike the comment delegate, this listener is set whether or not a click listener
            // was supplied.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHelper.openProfile(itemView.getContext(), reply.user);
                }
            });
            author.setText(reply.user.username);
            name.setText(topic.title);
            publishTime.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(reply.ts))));

            // Without a topic image, the first character of the title stands in for the thumbnail.
            // This requires a non-empty title, because subSequence(0, 1) throws on an empty
            // string.
            if (TextFormatter.isBlank(topic.attachment_url)) {
                thumbImage.setVisibility(View.GONE);
                thumbName.setVisibility(View.VISIBLE);
                thumbName.setText(topic.title.subSequence(0, 1));
            } else {
                thumbName.setVisibility(View.GONE);
                thumbImage.setImageURI(topic.attachment_url + TextFormatter.buildImageResizeParam(thumbImage));
                thumbImage.setVisibility(View.VISIBLE);
            }

            // The content area carries the topic under icc_tag_topic so the shared listener can
            // read it from the clicked view; a null listener leaves the area with no click
            // handler.
            contentLayout.setTag(R.id.icc_tag_topic, topic);
            contentLayout.setOnClickListener(clickListener);
        }
    }
}
