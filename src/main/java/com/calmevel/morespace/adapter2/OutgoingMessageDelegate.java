/*
 * Renders a message sent by the current user as a RecyclerView row: an optional send time and one
 * bubble inflated per media type, each carrying loading and resend indicators. On each freshly
 * inflated bubble, bindStatusViews must run before bindStatus, because it looks up the indicator
 * views that bindStatus then shows or hides. Image, video and audio bubbles are sized from
 * attachment metadata and read local files under FileUtils.getMessagesDir(). Missing image, video
 * or thumbnail files are downloaded in the background, and each success posts an ItemChangedEvent
 * for the row's position.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.ExecuteHelper;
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
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.media.ImagePreviewListener;
import com.calmevel.morespace.util.media.ImageSizeUtil;
import com.calmevel.morespace.util.media.ImageSizeUtil.Size;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;

public class OutgoingMessageDelegate implements ItemViewType {

    /**
     * Attached to the resend icon of failed messages, which carries the message in its
     * icc_tag_message tag.
     */
    private View.OnClickListener resendClickListener;
    /**
     * Attached to audio bubbles whose file exists; it can read path and duration from the bubble's
     * tags.
     */
    private View.OnClickListener audioClickListener;

    public OutgoingMessageDelegate(View.OnClickListener resendClickListener, View.OnClickListener audioClickListener) {
        this.resendClickListener = resendClickListener;
        this.audioClickListener = audioClickListener;
    }

    @Override
    public int getType() {
        // The layout resource id is also the view type, and createHolder inflates that same
        // layout.
        return R.layout.item_view_pl_out;
    }

    public OutgoingMessageHolder createHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        View view = layoutInflater.inflate(getType(), parent, false);
        return new OutgoingMessageHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bind((OutgoingMessageHolder) holder, (ConversationMessage) item);
    }

    public void bind(OutgoingMessageHolder holder, ConversationMessage item) {
        holder.bind(item);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        return createHolder(layoutInflater, parent);
    }

    class OutgoingMessageHolder extends RecyclerView.ViewHolder {

        Context context;
        FrameLayout contentLayout;
        /**
         * These three status views are assigned by bindStatusViews from the current bubble, not in
         * the constructor. They stay null until the first bind and are replaced on every bind.
         */
        ProgressBar loadingView;
        View unreadView;
        ImageView resendView;
        MyTextView sendTimeView;

        OutgoingMessageHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            contentLayout = (FrameLayout) itemView.findViewById(R.id.pl_out_content_layout);
            sendTimeView = (MyTextView) itemView.findViewById(R.id.pl_out_send_time);
        }

        void bind(ConversationMessage message) {
            if (message.showTime) {
                sendTimeView.setVisibility(View.VISIBLE);
                // ts is a seconds string; multiplying by 1000 before the long cast keeps the
                // fraction, so "10.5" formats as 10500 ms.
                sendTimeView.setText(TextFormatter.formatDateTime((long) (Double.valueOf(message.ts) * 1000)));
            } else {
                sendTimeView.setVisibility(View.INVISIBLE);
            }

            // Removes the recycled row's previous bubble; an unrecognized media type then adds no
            // bubble at all.
            contentLayout.removeAllViews();
            RelativeLayout layout = null;
            switch (message.media_type) {
                case "text":
                    layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_out_text, contentLayout, false);
                    // Each case first looks up the status views inside its own bubble, then
                    // applies the message's loading and failed flags to them.
                    bindStatusViews(layout);
                    bindStatus(message);
                    MyTextView textView = (MyTextView) layout.findViewById(R.id.pl_out_text);
                    textView.setText(TextFormatter.linkifyAll(message.text));
                    textView.setOnTouchListener(ClickableSpanTouchListener.getInstance());
                    break;
                case "image":
                    layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_out_image, contentLayout, false);
                    bindStatusViews(layout);
                    bindStatus(message);

                    SimpleDraweeView imageView = (SimpleDraweeView) layout.findViewById(R.id.pl_out_image);
                    applyImageSize(message.attachment.metadata, imageView);

                    // A null key, or one resolving outside the messages directory, leaves the
                    // image bubble sized but empty and not clickable.
                    if (!isInMessagesDir(message.attachment.key)) {
                        break;
                    }
                    File imageFile = new File(FileUtils.getMessagesDir(), message.attachment.key);
                    if (imageFile.exists()) {
                        Uri uri = Uri.fromFile(imageFile);
                        imageView.setImageURI(uri);
                        imageView.setTag(R.id.icc_tag_image_path, imageFile.getPath());
                        // The metadata width and height travel as tags alongside the path for the
                        // preview listener.
                        imageView.setTag(R.id.icc_tag_image_height, message.attachment.metadata.height);
                        imageView.setTag(R.id.icc_tag_image_width, message.attachment.metadata.width);
                        imageView.setOnClickListener(ImagePreviewListener.getInstance());
                    } else {
                        // On success the download posts ItemChangedEvent with the adapter position passed
                        // as position.
                        downloadMedia(message.attachment.key, getAdapterPosition());
                    }
                    break;
                case "video":
                    layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_out_video, contentLayout, false);
                    bindStatusViews(layout);
                    bindStatus(message);

                    SimpleDraweeView thumbForVideo = (SimpleDraweeView) layout.findViewById(R.id.pl_video_thumb_image);
                    applyImageSize(message.attachment.metadata, thumbForVideo);

                    String videoThumbPath = message.attachment.key.replace(".mp4", ".jpg");
                    // Both the video key and its ".jpg" thumbnail key (for example "clip.mp4"
                    // gives "clip.jpg") must resolve inside the messages directory before either
                    // file is touched.
                    if (!isInMessagesDir(message.attachment.key) || !isInMessagesDir(videoThumbPath)) {
                        break;
                    }
                    File videoFile = new File(FileUtils.getMessagesDir(), message.attachment.key);
                    // Only a local video file makes the thumbnail clickable; otherwise the video
                    // is downloaded. The thumbnail is checked separately below, so one bind can
                    // start two downloads for the same position.
                    if (videoFile.exists()) {
                        thumbForVideo.setTag(R.id.icc_tag_video, message.attachment);
                        thumbForVideo.setOnClickListener(videoClickListener);
                    } else {
                        downloadMedia(message.attachment.key, getAdapterPosition());
                    }

                    File videoThumb = new File(FileUtils.getMessagesDir(), videoThumbPath);
                    if (videoThumb.exists()) {
                        Uri uri = Uri.parse("file://" + videoThumb.getPath());
                        thumbForVideo.setImageURI(uri);
                    } else {
                        downloadMedia(videoThumbPath, getAdapterPosition());
                    }
                    break;
                case "audio":
                    layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.widget_view_pl_out_audio, contentLayout, false);
                    bindStatusViews(layout);
                    bindStatus(message);

                    View audioView = layout.findViewById(R.id.pl_out_audio);
                    MyTextView audioDurationView = (MyTextView) layout.findViewById(R.id.tv_audio_duration);

                    // Duration sets the bubble width: "8.9" is truncated to 8 seconds and a width
                    // of dpToPx(96). The label shows whole seconds followed by two apostrophes.
                    int duration = applyAudioWidth(message.attachment.metadata, audioView);
                    audioDurationView.setText(String.valueOf(duration) + "\'\'");

                    if (!isInMessagesDir(message.attachment.key)) {
                        break;
                    }
                    File audioFile = new File(FileUtils.getMessagesDir(), message.attachment.key);
                    // Audio is never downloaded here; without a local file the bubble has no tags
                    // and no listener.
                    if (audioFile.exists()) {
                        layout.setTag(R.id.icc_tag_audio_path, audioFile.getPath());
                        layout.setTag(R.id.icc_tag_audio_duration, duration);
                        layout.setOnClickListener(audioClickListener);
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
         * Opens PrivateLetterVideoActivity with the attachment stored on the thumbnail, which is
         * only set when the video file exists locally.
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
         * Hides all three indicators first, so no state from a previous bind carries over and
         * bindStatus shows only what the current message needs.
         */
        void bindStatusViews(RelativeLayout layout) {
            loadingView = (ProgressBar) layout.findViewById(R.id.pl_default_loading);
            unreadView = layout.findViewById(R.id.pl_default_unread);
            resendView = (ImageView) layout.findViewById(R.id.pl_default_resend);
            loadingView.setVisibility(View.GONE);
            unreadView.setVisibility(View.GONE);
            resendView.setVisibility(View.GONE);
        }

        /**
         * The metadata width and height are parsed as doubles, fitted by
         * ImageSizeUtil.getFitSize200, and written into the layout params.
         */
        void applyImageSize(MetaData metaData, SimpleDraweeView imageView) {
            Size size = ImageSizeUtil.getFitSize200(Double.valueOf(metaData.width), Double.valueOf(metaData.height));

            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = size.width;
            params.height = size.height;

            imageView.setLayoutParams(params);
        }

        /**
         * Truncates the duration string at its first dot, parses it, and sets the width to 80 dp
         * plus 2 dp per second. Null metadata gives 80 dp and returns 0.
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
         * Accepts a key only when its canonical path lies strictly below the canonical messages
         * directory. Null keys, I/O failures, and keys such as "../other" or "." return false.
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
         * Queued on the logic helper's background executor, and only the success callback is
         * handled. A failure leaves the row without the file until it is bound again.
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

        /**
         * loading shows the progress bar and failed shows the resend icon, each independently, so
         * both can be visible at once.
         */
        void bindStatus(ConversationMessage message) {
            if (message.loading) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }

            if (message.failed) {
                resendView.setVisibility(View.VISIBLE);
            } else {
                resendView.setVisibility(View.GONE);
            }

            // The resend icon gets the message tag and the listener only while visible, which
            // tells the listener which message to send again.
            if (resendView.getVisibility() == View.VISIBLE) {
                resendView.setTag(R.id.icc_tag_message, message);
                resendView.setOnClickListener(resendClickListener);
            }
        }
    }
}
