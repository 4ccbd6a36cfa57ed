/*
 * Renders a received chat message as a RecyclerView row. The delegate inflates the incoming-row
 * layout, and its holder fills in the sender avatar, an optional send time and one content bubble
 * chosen by the message's media type. Text is linkified. Image, video and audio bubbles are sized
 * from attachment metadata and wired to local files under FileUtils.getMessagesDir(). A missing
 * image or video thumbnail starts a background download; when it succeeds, an ItemChangedEvent
 * carrying the row's adapter position is posted so the row can be bound again once the file
 * exists.
 */
package com.calmevel.morespace.adapter2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.ExecuteHelper;
import com.calmevel.morespace.network.response.model.Conversation;
import com.calmevel.morespace.network.response.model.ConversationMessage;
import com.calmevel.morespace.network.response.model.MessageAttachment;
import com.calmevel.morespace.network.response.model.MetaData;
import com.calmevel.morespace.ui.function.im.ItemChangedEvent;
import com.calmevel.morespace.ui.function.im.PrivateLetterVideoActivity;
import com.calmevel.morespace.util.ClickableSpanTouchListener;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.OssTransfer;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ViewHelper;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.media.ImagePreviewListener;
import com.calmevel.morespace.util.media.ImageSizeUtil;
import com.calmevel.morespace.util.media.ImageSizeUtil.Size;
import com.calmevel.morespace.database.ConversationDatabase;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;

public class IncomingMessageDelegate implements ItemViewType {

    /**
     * Shared listener attached to every audio bubble whose file exists locally; it can read the
     * file path and duration from the bubble's tags.
     */
    private View.OnClickListener clickListener;

    public IncomingMessageDelegate(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getType() {
        // The layout resource id doubles as the view-type value, and createHolder inflates exactly
        // this layout.
        return R.layout.item_view_pl_in;
    }

    public IncomingMessageHolder createHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        View view = layoutInflater.inflate(getType(), parent, false);
        return new IncomingMessageHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bind((IncomingMessageHolder) holder, (ConversationMessage) item);
    }

    public void bind(IncomingMessageHolder holder, ConversationMessage item) {
        holder.bind(item);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        return createHolder(layoutInflater, parent);
    }

    /**
     * Holds the fixed views of one row; bind runs again each time the row is recycled for another
     * message.
     */
    class IncomingMessageHolder extends RecyclerView.ViewHolder {

        Context context;
        FrameLayout contentLayout;
        SimpleDraweeView avatarView;
        MyTextView sendTimeView;

        IncomingMessageHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.pl_in_user_icon);
            contentLayout = (FrameLayout) itemView.findViewById(R.id.pl_in_content_layout);
            sendTimeView = (MyTextView) itemView.findViewById(R.id.pl_in_send_time);
        }

        void bind(final ConversationMessage message) {
            // The conversation is looked up by the message's channel. When ConversationDatabase
            // reports a changed avatar, the message's sender is replaced by the stored partner, so
            // this and later binds show the partner's avatar and open that profile.
            Conversation conversation = ConversationDatabase.getConversation(message.channel);
            if (ConversationDatabase.isAvatarChanged(message.sender, conversation.partner)) {
                message.sender = conversation.partner;
            }
            // The resize parameter built for avatarView is appended to the URL, so the request
            // asks for an image sized to that view.
            avatarView.setImageURI(message.sender.avatar.url + TextFormatter.buildImageResizeParam(avatarView));
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHelper.openProfile(context, message.sender);
                }
            });

            if (message.showTime) {
                sendTimeView.setVisibility(View.VISIBLE);
                // ts holds seconds as a string, possibly fractional; for example "1500.25" becomes
                // 1500250 milliseconds before formatting.
                sendTimeView.setText(TextFormatter.formatDateTime((long) (Double.valueOf(message.ts) * 1000)));
            } else {
                // INVISIBLE rather than GONE keeps the space the time row takes.
                sendTimeView.setVisibility(View.INVISIBLE);
            }

            // A recycled holder still carries the previous message's bubble, so it is removed
            // before the new one is inflated. An unrecognized media type leaves layout null and
            // the row without a bubble.
            contentLayout.removeAllViews();
            RelativeLayout layout = null;
            switch (message.media_type) {
                case "text":
                    layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_in_text, contentLayout, false);
                    MyTextView textView = (MyTextView) layout.findViewById(R.id.pl_out_text);
                    textView.setText(TextFormatter.linkifyAll(message.text));
                    textView.setOnTouchListener(ClickableSpanTouchListener.getInstance());
                    break;
                case "image":
                    layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_in_image, contentLayout, false);

                    SimpleDraweeView imageView = (SimpleDraweeView) layout.findViewById(R.id.pl_out_image);
                    // Sizing happens before any file check, so the bubble keeps its size even
                    // while no image is shown.
                    applyImageSize(message.attachment.metadata, imageView);

                    // A null key, or one whose canonical path falls outside the messages directory
                    // (such as "../x"), leaves the bubble sized but with no image and no click
                    // handling.
                    if (!isInMessagesDir(message.attachment.key)) {
                        break;
                    }
                    File imageFile = new File(FileUtils.getMessagesDir(), message.attachment.key);
                    if (imageFile.exists()) {
                        Uri uri = Uri.parse("file://" + imageFile.getPath());
                        imageView.setImageURI(uri);
                        imageView.setTag(R.id.icc_tag_image_path, imageFile.getPath());
                        // The shared preview listener finds the file path in the
                        // icc_tag_image_path tag.
                        imageView.setOnClickListener(ImagePreviewListener.getInstance());
                    } else {
                        // The file is fetched in the background. The adapter position passed as position
                        // is posted in ItemChangedEvent when it arrives.
                        downloadMedia(message.attachment.key, getAdapterPosition());
                    }
                    break;
                case "video":
                    layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_in_video, contentLayout, false);

                    SimpleDraweeView thumbForVideo = (SimpleDraweeView) layout.findViewById(R.id.pl_video_thumb_image);
                    applyImageSize(message.attachment.metadata, thumbForVideo);

                    // The thumbnail key is the video key with ".mp4" swapped for ".jpg", so
                    // "abc.mp4" gives "abc.jpg". Only the thumbnail is checked and downloaded
                    // here.
                    String videoThumbPath = message.attachment.key.replace(".mp4", ".jpg");
                    if (!isInMessagesDir(videoThumbPath)) {
                        break;
                    }
                    File videoThumb = new File(FileUtils.getMessagesDir(), videoThumbPath);
                    if (videoThumb.exists()) {
                        Uri uri = Uri.parse("file://" + videoThumb.getPath());
                        thumbForVideo.setImageURI(uri);
                        thumbForVideo.setTag(R.id.icc_tag_video, message.attachment);
                        thumbForVideo.setOnClickListener(videoClickListener);
                    } else {
                        downloadMedia(videoThumbPath, getAdapterPosition());
                    }
                    break;
                case "audio":
                    layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_in_audio, contentLayout, false);

                    View audioView = layout.findViewById(R.id.pl_out_audio);
                    MyTextView audioDurationView = (MyTextView) layout.findViewById(R.id.tv_audio_duration);

                    // applyAudioWidth widens the bubble by duration and returns whole seconds,
                    // which are shown followed by two apostrophes.
                    int duration = applyAudioWidth(message.attachment.metadata, audioView);
                    audioDurationView.setText(String.valueOf(duration) + "\'\'");

                    if (!isInMessagesDir(message.attachment.key)) {
                        break;
                    }
                    File audioFile = new File(FileUtils.getMessagesDir(), message.attachment.key);
                    // Without a local file the audio bubble gets no tags and no listener, and no
                    // download is started for audio.
                    if (audioFile.exists()) {
                        layout.setTag(R.id.icc_tag_audio_path, audioFile.getPath());
                        layout.setTag(R.id.icc_tag_audio_duration, duration);
                        layout.setTag(R.id.icc_tag_audio_duration, duration);
                        layout.setOnClickListener(clickListener);
                    }
                    break;
                default:
                    break;
            }
            if (layout != null) {
                contentLayout.addView(layout);
            }
        }

        /**
         * Opens PrivateLetterVideoActivity with the MessageAttachment that bind stored on the
         * clicked thumbnail under icc_tag_video.
         */
        View.OnClickListener videoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageAttachment attachment = (MessageAttachment) v
                        .getTag(R.id.icc_tag_video);
                Intent intent = new Intent();
                intent.setClass(context, PrivateLetterVideoActivity.class);
                intent.putExtra("intent_video_attachment", attachment);
                context.startActivity(intent);
            }
        };

        /**
         * The metadata width and height strings are parsed as doubles and fitted by
         * ImageSizeUtil.getFitSize200, and the result is written into the view's layout params.
         */
        void applyImageSize(MetaData metaData, SimpleDraweeView imageView) {
            Size size = ImageSizeUtil.getFitSize200(Double.valueOf(metaData.width), Double.valueOf(metaData.height));

            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = size.width;
            params.height = size.height;

            imageView.setLayoutParams(params);
        }

        /**
         * The duration string is cut at its first dot and parsed as an int. For example, "12.7"
         * gives 12 and a width of dpToPx(80 + 2 * 12) = dpToPx(104). Null metadata gives a
         * duration of 0 and the 80 dp base width.
         */
        int applyAudioWidth(MetaData metaData, View audioView) {
            int duration = 0;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) audioView.getLayoutParams();
            if (metaData != null) {
                String durationStr = metaData.duration;
                duration = Integer.valueOf(durationStr.contains(".") ? durationStr.substring(0, durationStr.indexOf(".")) : durationStr);
                params.width = ScreenUtils.dpToPx(80 + 2 * duration);
            } else {
                params.width = ScreenUtils.dpToPx(80);
            }
            audioView.setLayoutParams(params);
            return duration;
        }

        /**
         * Resolves the directory and the directory-plus-key to canonical paths and accepts the key
         * only when the result lies strictly below the directory. A null key, an IOException, or a
         * key resolving to the directory itself returns false.
         */
        private boolean isInMessagesDir(String key) {
            if (key == null) {
                return false;
            }
            try {
                String base = new File(FileUtils.getMessagesDir(), ".").getCanonicalPath();
                String target = new File(FileUtils.getMessagesDir(), key).getCanonicalPath();
                return target.startsWith(base + File.separator);
            } catch (IOException ex) {
                return false;
            }
        }

        /**
         * The download is queued on the logic helper's background executor. Only success is
         * handled, posting the position captured at bind time; a failed download posts nothing.
         */
        void downloadMedia(final String fileId, final int position) {
            ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
                @Override
                public void run() {
                    OssTransfer.downloadResource("message", fileId, new OssTransfer.TransferCallback() {
                        @Override
                        public void onSuccess() {
                            EventBus.getInstance().post(new ItemChangedEvent(position));
                        }
                    });
                }
            });
        }
    }
}
