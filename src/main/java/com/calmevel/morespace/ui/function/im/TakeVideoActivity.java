/*
 * Records a short video by press and hold, or takes one from the gallery, and returns it to the
 * caller with a thumbnail. Touches on the press control drive the AudioRecorder and a Handler tick
 * loop that fills the progress bar every 100 ms. On release, the clip is either discarded or
 * offered in the send view. A gallery pick is compressed into a new file, and BooleanFlag events
 * from the EventBus show a loading dialog (false) or dismiss it and continue with that file
 * (true). Both paths end in extractThumbnail and saveThumbnail, which write a JPEG frame, set
 * result 4116 and finish.
 */
package com.calmevel.morespace.ui.function.im;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmevel.Compress;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.MetaData;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.StringPairLogger;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.util.media.AudioRecorder;
import com.calmevel.morespace.util.ImageUtils;
import com.calmevel.morespace.util.media.BooleanFlag;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.SendView;
import com.calmevel.morespace.views.VideoProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class TakeVideoActivity extends BaseActivity {


    /**
     * True while the finger is more than 10 px above the press control. On release, it decides
     * whether the recording is dropped.
     */
    private boolean cancelRequested;
    /**
     * Counts 100 ms ticks of the current press. Ten ticks, about one second, is the shortest clip
     * kept.
     */
    private int progressTicks;
    private AudioRecorder recorder;
    private SendView sendView;
    private VideoProgressBar progressBar;
    private TextView infoText;
    private TextView pressControl;
    private RelativeLayout recordLayout;
    private String videoKey;
    /**
     * Set only by compressVideo, so a non-null value marks the gallery path. saveThumbnail and the
     * result intent branch on it.
     */
    private File videoFile;
    private LoadingDialog loadingDialog;


    /**
     * Writes the thumbnail into the messages folder, named after the video with .mp4 replaced by
     * .jpg, then returns the video's location, key and size. The result and finish sit in the
     * finally block, so they run even when writing the JPEG fails.
     */
    private void saveThumbnail(Bitmap bitmap) {
        FileOutputStream fileOutputStream = null;
        File thumbnailDir = null;
        String thumbnailKey = null;
        if (videoFile != null) {
            if (videoFile.exists()) {
                thumbnailDir = FileUtils.getMessagesDir();
                thumbnailKey = videoKey.replace(".mp4", ".jpg");
            }
        } else {
            thumbnailDir = FileUtils.getMessagesDir();
            thumbnailKey = recorder.getFileName().replace(".mp4", ".jpg");
        }

        File thumbnail = new File(thumbnailDir, thumbnailKey);
        if (thumbnail.exists()) {
            thumbnail.delete();
        }
        try {
            fileOutputStream = new FileOutputStream(thumbnail);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent();
            if (videoFile != null) {
                if (videoFile.exists()) {
                    MetaData exportSize = new MetaData(640, 480);
                    // Gallery path: the path extra is the video folder, not the file; the key
                    // carries the file name, and the size is fixed at 640 and 480 rather than read
                    // from the clip.
                    intent.putExtra("take_video_path", FileUtils.getVideoDir().getPath());
                    intent.putExtra("take_video_key", videoKey);
                    intent.putExtra("take_video_meta", exportSize);
                }
            } else {
                // Recorded path: the size comes from the recorder, with height as the first
                // argument and width as the second.
                MetaData exportSize = new MetaData(recorder.getVideoHeight(), recorder.getVideoWidth());
                intent.putExtra("take_video_path", recorder.getRecordedPath());
                intent.putExtra("take_video_key", recorder.getFileName());
                intent.putExtra("take_video_meta", exportSize);
            }
            // The caller receives 4116 as the result code on both paths.
            setResult(4116, intent);
            finish();
        }

    }


    /**
     * getFrameAtTime with no time picks a representative frame. The retriever is released in
     * finally even if setDataSource throws; in that case the exception propagates and no thumbnail
     * or result is produced.
     */
    private void extractThumbnail(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap;
        try {
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        saveThumbnail(bitmap);
    }

    /**
     * Sets videoKey and videoFile before starting Compress, so recordCallback can later find the
     * output in the video folder.
     */
    private void compressVideo(String oldVideoPath) {
        videoKey = UUID.randomUUID() + ".mp4";
        videoFile = new File(FileUtils.getVideoDir(), videoKey);
        Compress compress = new Compress();
        compress.setDataSource(oldVideoPath, videoFile.getPath(), "", "600k");
    }

    /**
     * Returns the UI to idle after a release: the tick loop stops, the count clears and the hint
     * text is restored. Only a kept clip (enableVideoSend true) swaps the record controls for the
     * send view.
     */
    private void resetRecord(boolean enableVideoSend) {
        animatePressEnd();
        progressBar.setCancel(true);
        progressTicks = 0;
        progressHandler.removeMessages(0);
        infoText.setText("双击放大");
        if (enableVideoSend) {
            recordLayout.setVisibility(View.GONE);
            sendView.show();
        }
    }

    private void startProgress() {
        animatePressStart();
        progressTicks = 0;
        // Removing pending tick messages first keeps a single tick chain running, even if an
        // earlier press left one queued.
        progressHandler.removeMessages(0);
        progressHandler.sendMessage(progressHandler.obtainMessage(0));
    }

    private void updateHint() {
        if (cancelRequested)
            infoText.setText("松手取消");
        else
            infoText.setText("上滑取消");
    }


    View.OnTouchListener pressTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            boolean consume = false;
            switch (v.getId()) {
                case R.id.main_press_control:
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            cancelRequested = false;
                            recorder.startRecording();
                            startProgress();
                            consume = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float ey = event.getY();
                            // getY is relative to the control's top, so the finger must be more
                            // than 10 px above it. Example: y = -25 gives 25 > 10, a cancel; y =
                            // -5 does not.
                            cancelRequested = 0.0F - ey > 10.0F;
                            updateHint();
                            break;
                        case MotionEvent.ACTION_UP:
                            if (!cancelRequested) {
                                // Zero ticks means the first tick has not counted yet, so only the
                                // UI is reset.
                                if (progressTicks == 0) {
                                    resetRecord(false);
                                } else if (progressTicks < 10) {
                                     // One to nine ticks is under about a second, so the file is
                                     // discarded and a too-short toast is shown.
                                     recorder.discardRecording();
                                     ToastUtil.showResToast(R.string.time_to_short);
                                     resetRecord(false);
                                } else {
                                    // At ten ticks or more the clip is kept and the send view is
                                    // offered.
                                    recorder.stopRecording();
                                    resetRecord(true);
                                }
                            } else {
                                recorder.discardRecording();
                                ToastUtil.showResToast(R.string.cancel);
                                resetRecord(false);
                            }
                            break;
                    }
                    break;
            }
            return consume;
        }
    };

    /**
     * When the bar reaches its end the recording is stopped, which caps clip length at the bar's
     * length.
     */
    VideoProgressBar.OnProgressEndListener progressEndListener = new VideoProgressBar.OnProgressEndListener() {
        @Override
        public void onProgressEnd() {
            progressBar.setCancel(true);
            recorder.stopRecording();
        }
    };

    /**
     * Created at field initialization on the main thread, so ticks run on the main looper
     * alongside touch handling.
     */
    Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0: {
                    progressBar.setProgress(progressTicks);
                    // Shows the count before increasing it. The loop reschedules itself only while
                    // the recorder reports recording, so it ends once isRecording returns false.
                    if (recorder.isRecording()) {
                        progressTicks += 1;
                        sendMessageDelayed(progressHandler
                                .obtainMessage(0), 100L);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Shrinks the press control to half size and grows the progress bar by 30% over 250 ms.
     * animatePressEnd plays the exact reverse.
     */
    private void animatePressStart() {
        AnimatorSet as = new AnimatorSet();
        as.playTogether(
                ObjectAnimator.ofFloat(pressControl, "scaleX", 1f, 0.5f),
                ObjectAnimator.ofFloat(pressControl, "scaleY", 1f, 0.5f),
                ObjectAnimator.ofFloat(progressBar, "scaleX", 1f, 1.3f),
                ObjectAnimator.ofFloat(progressBar, "scaleY", 1f, 1.3f)
        );
        as.setDuration(250).start();
    }

    private void animatePressEnd() {
        AnimatorSet as = new AnimatorSet();
        as.playTogether(
                ObjectAnimator.ofFloat(pressControl, "scaleX", 0.5f, 1f),
                ObjectAnimator.ofFloat(pressControl, "scaleY", 0.5f, 1f),
                ObjectAnimator.ofFloat(progressBar, "scaleX", 1.3f, 1f),
                ObjectAnimator.ofFloat(progressBar, "scaleY", 1.3f, 1f)
        );
        as.setDuration(250).start();
    }

    /**
     * Bound to the send view's return layout: hides it, shows the record controls again and resets
     * the recorder for another take.
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            sendView.hide();
            recordLayout.setVisibility(View.VISIBLE);
            recorder.resetRecording();
        }
    };

    /**
     * Bound to the send view's select layout: uses the recorded clip, which ends the activity
     * through saveThumbnail.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            sendView.hide();
            recordLayout.setVisibility(View.VISIBLE);
            useRecordedVideo();
        }
    };



    private void useRecordedVideo() {
        extractThumbnail(recorder.getOutputPath());
    }


    private void pickVideoFromGallery() {
        Intent videoIntent = new Intent();
        videoIntent.setType("video/*");
        videoIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(videoIntent, 4114);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4114 matches the request code in pickVideoFromGallery.
        if (requestCode == 4114 && resultCode == RESULT_OK) {
            // Converts the returned content Uri to a file path for the compressor.
            String oldVideoPath = ImageUtils.getFilePath(data.getData());
            StringPairLogger.logInfo("selectVideo", "path:" + oldVideoPath);
            compressVideo(oldVideoPath);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_video);
        SurfaceView preview = (SurfaceView) findViewById(R.id.main_surface_view);
        recorder = new AudioRecorder(this);
        recorder.setRecordMode(1);
        recorder.setOutputDir(FileUtils.getMessagesDir());
        // Each session records into a new random name in the messages folder.
        recorder.setFileName(UUID.randomUUID() + ".mp4");
        recorder.setPreview(preview);
        sendView = (SendView) findViewById(R.id.view_send);
        infoText = (TextView) findViewById(R.id.tv_info);
        pressControl = (TextView) findViewById(R.id.main_press_control);
        pressControl.setOnTouchListener(pressTouchListener);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        View videoFromGallery = findViewById(R.id.btn_select);
        // Below API 23 the gallery button keeps its layout visibility and gets no click listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            videoFromGallery.setVisibility(View.VISIBLE);
            videoFromGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickVideoFromGallery();
                }
            });
        }

        sendView.returnLayout.setOnClickListener(confirmListener);
        sendView.selectLayout.setOnClickListener(cancelListener);
        recordLayout = (RelativeLayout) findViewById(R.id.record_layout);
        progressBar = (VideoProgressBar) findViewById(R.id.main_progress_bar);
        progressBar.setOnProgressEndListener(progressEndListener);
        progressBar.setCancel(true);
        // Registered here and unregistered in onDestroy, so compression events reach this
        // subscriber only between those two calls.
        EventBus.getInstance().register(recordCallback);
        loadingDialog = new LoadingDialog(this);

    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(recordCallback);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        progressBar.setCancel(true);
    }


    Subscriber<BooleanFlag> recordCallback = new Subscriber<BooleanFlag>() {
        @Override
        public void onEvent(BooleanFlag t) {
            // A false flag shows the compression dialog. A true flag dismisses it and builds the
            // thumbnail from videoFile, which compressVideo must already have set.
            if (!t.enabled) {
                loadingDialog.setInfo("正在压缩请稍后...");
                loadingDialog.show();
            } else {
                loadingDialog.dismiss();
                extractThumbnail(videoFile.getPath());
            }


        }
    };


}
