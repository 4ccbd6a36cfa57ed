/*
 * Renders one notification comment row in a RecyclerView: the delegate inflates
 * item_view_inform_comment into a holder and binds a Replies to it, and the holder fills avatar,
 * author, text, time, floor number and optional image, then rebuilds up to two nested reply rows
 * plus an optional count row. The single click listener given at construction is shared by the
 * whole row, the quick-reply area and every nested row. Each of these views carries the top-level
 * reply, and a click-type tag lets one handler tell them apart. bindViewHolder casts both holder
 * and data without checks, so it expects a holder from createViewHolder and a Replies object.
 */
package com.calmevel.morespace.adapter2;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.MetaData;
import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.util.ClickableSpanTouchListener;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ViewHelper;
import com.calmevel.morespace.util.media.ImageSizeUtil;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class InformCommentDelegate implements ItemViewType {

    /**
     * May be null; bind then skips the avatar, row and quick-reply listeners, but nested rows are
     * still given this value.
     */
    private View.OnClickListener clickListener;

    public InformCommentDelegate(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getType() {
        // Fixed view-type id, distinct from the 17 and 18 returned by the sibling delegates in
        // this package.
        return 16;
    }

    public InformCommentHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_inform_comment, parent, false);
        return new InformCommentHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object data) {
        this.bindReply((InformCommentHolder) holder, (Replies) data);
    }

    public void bindReply(InformCommentHolder holder, Replies data) {
        holder.bind(data);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return this.inflateHolder(inflater, parent);
    }

    class InformCommentHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatar;
        private MyTextView author;
        private MyTextView content;
        private MyTextView publishTime;
        private SimpleDraweeView image;
        private RelativeLayout floorLayout;
        private MyTextView floorNo;
        private LinearLayout replyContainer;
        private RelativeLayout quickReplyLayout;

        /**
         * Cached from the item view so that bind can inflate nested rows and read dimension
         * resources.
         */
        private Context context;

        InformCommentHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.inform_comment_avatar);
            author = (MyTextView) itemView.findViewById(R.id.inform_comment_author);
            content = (MyTextView) itemView.findViewById(R.id.inform_comment_content);
            publishTime = (MyTextView) itemView.findViewById(R.id.inform_comment_publish_time);
            image = (SimpleDraweeView) itemView.findViewById(R.id.inform_comment_image);
            floorLayout = (RelativeLayout) itemView.findViewById(R.id.inform_comment_floor_layout);
            floorNo = (MyTextView) itemView.findViewById(R.id.inform_comment_floor_no);
            replyContainer = (LinearLayout) itemView.findViewById(R.id.inform_comment_reply_container);
            quickReplyLayout = (RelativeLayout) itemView.findViewById(R.id.quick_reply_layout);
        }

        /**
         * Scales the attachment to the size ImageSizeUtil.getFitSize150 returns for meta w and h,
         * and writes it into the image's RelativeLayout params. It returns that size so bind can
         * pass the same width and height to ViewHelper.bindImageView.
         */
        ImageSizeUtil.Size applyImageSize(MetaData data) {
            ImageSizeUtil.Size size = ImageSizeUtil.getFitSize150(Double.valueOf(data.w), Double.valueOf(data.h));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
            layoutParams.width = size.width;
            layoutParams.height = size.height;
            image.setLayoutParams(layoutParams);
            return size;
        }

        void bind(final Replies reply) {
            avatar.setImageURI(reply.user.avatar.url + TextFormatter.buildImageResizeParam(avatar));
            author.setText(reply.user.username);
            // A deleted reply shows the gray placeholder whatever its body. A live reply with a
            // blank body gets an empty string, so text from a previously bound row does not
            // remain.
            if (reply.deleted) {
                content.setText(TextFormatter.toGrayText(this.itemView.getContext().getString(R.string.inform_delete)));
            } else if (!TextFormatter.isBlank(reply.body)) {
                content.setText(TextFormatter.linkifyAll(reply.body));
            } else {
                content.setText("");
            }

            content.setOnTouchListener(ClickableSpanTouchListener.getInstance());
            // ts is parsed as a double and passed through SystemInfoUtils.toMillis before being
            // formatted as relative time.
            publishTime.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(reply.ts))));

            if (clickListener != null) {
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHelper.openProfile(itemView.getContext(), reply.user);
                    }
                });
            }

            if (TextFormatter.isBlank(reply.floor_no)) {
                floorLayout.setVisibility(View.GONE);
            } else {
                floorLayout.setVisibility(View.VISIBLE);
                floorNo.setText(String.valueOf(reply.floor_no));
            }

            // Visibility follows the body alone, so a deleted reply with a blank body hides its
            // placeholder here; the no-attachment branch below can turn it back on.
            if (TextFormatter.isBlank(reply.body)) {
                content.setVisibility(View.GONE);
            } else {
                content.setVisibility(View.VISIBLE);
            }

            if (reply.attachment != null) {
                image.setVisibility(View.VISIBLE);
                ImageSizeUtil.Size imagesize = applyImageSize(reply.attachment.meta);
                image.setImageURI(reply.attachment.url + TextFormatter.buildImageResizeParam(image));
                if (!TextFormatter.isBlank(reply.attachment.url)) {
                    ViewHelper.bindImageView(image, reply.attachment.url, imagesize.width, imagesize.height);
                }
            } else {
                // Forcing content visible overrides the blank-body check above. A deleted reply
                // with no body and no image therefore keeps its gray placeholder, while the same
                // reply with an attachment does not.
                image.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }

            if (clickListener != null) {
                //inform comment item [0 comment ; 1 reply ; 2 reply more]
                this.itemView.setTag(R.id.icc_tag_commit_reply, reply);
                this.itemView.setTag(R.id.icc_rv_reply_click_type, 0);
                this.itemView.setOnClickListener(clickListener);

                //is quick to reply.
                quickReplyLayout.setTag(R.id.icc_tag_commit_reply, reply);
                // The quick-reply area uses click type -1, outside the 0/1/2 scheme, and carries
                // the same reply object as the row.
                quickReplyLayout.setTag(R.id.icc_rv_reply_click_type, -1);
                quickReplyLayout.setOnClickListener(clickListener);
            }
            // Holders are recycled, so nested rows from the previous binding are cleared first;
            // without this they would pile up on every bind.
            replyContainer.removeAllViews();

            // Builds rows for at most the first two nested replies. For example, with five in the
            // list, rows for indices 0 and 1 are built, and the rest are reached through the count
            // row below.
            for (int i = 0; i < reply.replies.size() && i < 2; i++) {
                final Replies subReply = reply.replies.get(i);
                // Inflated with no parent, so the layout's root params are not applied; the params
                // built below supply size and margins when the row is added.
                View view = LayoutInflater.from(context).inflate(R.layout.item_view_inform_sub_reply, null, false);
                view.setTag(R.id.icc_rv_reply_click_type, 1);
                // Tagged with the parent reply, not subReply, so a click on a nested row hands the
                // listener the top-level comment with click type 1.
                view.setTag(R.id.icc_tag_commit_reply, reply);
                view.setOnClickListener(clickListener);
                MyTextView subReplyName = (MyTextView) view.findViewById(R.id.publish_detail_sub_reply_name);
                // The username goes through the colon format string, and setColoredText styles it
                // apart from the body.
                TextFormatter.setColoredText(String.format(context.getString(R.string.colon),
                        subReply.user.username), subReply.body, subReplyName);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only the first row has no top margin, and each later row sits 10dp below the
                // previous one. Every row gets a 9dp left and 25dp right margin.
                if (i == 0) {
                    params.topMargin = 0;
                } else {
                    params.topMargin = (int) context.getResources().getDimension(R.dimen.margin_10dp);
                }
                params.leftMargin = (int) context.getResources().getDimension(R.dimen.margin_9dp);
                params.rightMargin = (int) context.getResources().getDimension(R.dimen.margin_25dp);
                replyContainer.addView(view, params);
            }

            // This uses replies_count, not the list size, so the count row appears whenever the
            // total exceeds two. For example, a list of 2 with replies_count 7 gives two nested
            // rows plus one showing 7 through num_reply.
            if (reply.replies_count > 2) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_view_inform_sub_reply, null, false);
                view.setTag(R.id.icc_rv_reply_click_type, 2);
                view.setTag(R.id.icc_tag_commit_reply, reply);
                view.setOnClickListener(clickListener);
                view.setBackgroundColor(context.getResources().getColor(R.color.bg));
                MyTextView subReplyName = (MyTextView) view.findViewById(R.id.publish_detail_sub_reply_name);
                subReplyName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_14dp));
                subReplyName.setTypeface(Typeface.DEFAULT_BOLD);
                subReplyName.setText(String.format(context.getString(R.string.num_reply), reply.replies_count));
                // Added without params, so LinearLayout assigns its defaults. Those params are
                // then fetched and edited in place to a 150dp width with 10dp top, 9dp left and
                // 25dp right margins.
                replyContainer.addView(view);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.width = ScreenUtils.dpToPx(150.0F);
                params.topMargin = (int) context.getResources().getDimension(R.dimen.margin_10dp);
                params.leftMargin = (int) context.getResources().getDimension(R.dimen.margin_9dp);
                params.rightMargin = (int) context.getResources().getDimension(R.dimen.margin_25dp);
            }

            // Visibility depends on the list size only. With an empty list the container is
            // hidden, even if replies_count is above two and the count row was added.
            if (reply.replies.size() == 0) {
                replyContainer.setVisibility(View.GONE);
            } else {
                replyContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
