/*
 * Plays a chat video attachment stored in the messages folder. onCreate reads the serialized
 * MessageAttachment extra and turns its key into the video file name. loadVideo plays that file if
 * it exists, or shows a video_empty toast; the attachment's metadata then sizes the player.
 */
package com.calmevel.morespace.ui.function.im;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.MessageAttachment;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.ToastUtil;

import java.io.File;

public class PrivateLetterVideoActivity extends BaseActivity {

    private VideoView videoView;
    private ProgressBar progressBar;
    private MessageAttachment attachment;

    private void playVideo(String videoPath) {
        progressBar.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setMediaController(new MediaController(this));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        int screenWidth = ScreenUtils.getScreenWidth();
        // Full-width player with its height taken from the attachment's aspect ratio, multiplied
        // before dividing so integer truncation happens once. Example: height 480 and width 640 on
        // a 1080-pixel-wide screen give 1080 * 480 / 640 = 810.
        params.height = screenWidth * Integer.valueOf(attachment.metadata.height) / Integer.valueOf(attachment.metadata.width);
        params.width = screenWidth;
        videoView.setVideoURI(Uri.parse("file://" + videoPath));
        videoView.start();
    }

    private void loadVideo(String videoFile) {
        File videoF = new File(FileUtils.getMessagesDir(), videoFile);
        if (videoF.exists()) {
            playVideo(videoF.getPath());
        } else {
            ToastUtil.showResToast(R.string.video_empty);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pl_video);
        attachment = (MessageAttachment) getIntent().getSerializableExtra("intent_video_attachment");
        String videoKey = attachment.key;
        // The key names the thumbnail image. Replacing .jpg with .mp4 gives the video name, the
        // inverse of the .mp4-to-.jpg renaming in TakeVideoActivity.saveThumbnail.
        String videoFileName = videoKey.replace(".jpg", ".mp4");

        progressBar = (ProgressBar) findViewById(R.id.progress);
        videoView = (VideoView) findViewById(R.id.video_view);
        loadVideo(videoFileName);
    }
}
