package com.calmevel.morespace.util.media;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calmevel.morespace.util.StringPairLogger;

import java.io.File;
import java.util.UUID;

/**
 * Records voice messages (mode 0: AAC in an .m4a file, started with start() and ended with
 * stop() or cancel()) and short videos (mode 1: camera with a preview surface, started with
 * startRecording() and ended with stopRecording(), discardRecording() or resetRecording()). The
 * output file is outputDir/fileName.
 */
public class AudioRecorder {

    public static final int MODE_AUDIO = 0;
    public static final int MODE_VIDEO = 1;

    /**
     * Size the camera records in (landscape). With the 90 degree hint the video plays in portrait,
     * so getVideoWidth/getVideoHeight report the two swapped.
     */
    private static final int VIDEO_RECORD_WIDTH = 640;
    private static final int VIDEO_RECORD_HEIGHT = 480;

    private final Context context;
    private int mode = MODE_AUDIO;
    private File outputDir;
    private String fileName;
    private SurfaceHolder previewHolder;

    private MediaRecorder mediaRecorder;
    private Camera camera;
    private boolean recording;

    public AudioRecorder(Context context) {
        this.context = context;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setRecordMode(int mode) {
        this.mode = mode;
    }

    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Full path of the output file.
     */
    public String getFilePath() {
        return getOutputFile().getPath();
    }

    public String getOutputPath() {
        return getOutputFile().getPath();
    }

    /**
     * The directory the recording is in; the file in it is getFileName().
     */
    public String getRecordedPath() {
        return outputDir.getPath();
    }

    public int getVideoWidth() {
        return VIDEO_RECORD_HEIGHT;
    }

    public int getVideoHeight() {
        return VIDEO_RECORD_WIDTH;
    }

    public boolean isRecording() {
        return recording;
    }

    private File getOutputFile() {
        return new File(outputDir, fileName);
    }

    /**
     * Shows the camera preview on the view while its surface exists.
     */
    public void setPreview(SurfaceView preview) {
        previewHolder = preview.getHolder();
        previewHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                openCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (recording) {
                    discardRecording();
                }
                releaseCamera();
            }
        });
    }

    // ---- voice (mode 0) ----

    /**
     * Starts a voice recording. A file kept from an earlier recording is not overwritten: the
     * new recording gets a fresh name with the same extension.
     */
    public void start() {
        if (recording) {
            return;
        }
        if (getOutputFile().exists()) {
            String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "";
            fileName = UUID.randomUUID() + extension;
        }
        ensureOutputDir();
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(getOutputFile().getPath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            recording = true;
        } catch (Exception e) {
            StringPairLogger.logWarning("AudioRecorder", "start failed: " + e);
            releaseRecorder();
        }
    }

    /**
     * Ends the voice recording and keeps the file.
     */
    public void stop() {
        stopRecorder();
    }

    /**
     * Ends the voice recording and deletes the file.
     */
    public void cancel() {
        stopRecorder();
        getOutputFile().delete();
    }

    // ---- video (mode 1) ----

    public void startRecording() {
        if (recording) {
            return;
        }
        ensureOutputDir();
        openCamera();
        mediaRecorder = new MediaRecorder();
        try {
            if (camera != null) {
                camera.unlock();
                mediaRecorder.setCamera(camera);
            }
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoSize(VIDEO_RECORD_WIDTH, VIDEO_RECORD_HEIGHT);
            mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.setOutputFile(getOutputFile().getPath());
            if (previewHolder != null) {
                mediaRecorder.setPreviewDisplay(previewHolder.getSurface());
            }
            mediaRecorder.prepare();
            mediaRecorder.start();
            recording = true;
        } catch (Exception e) {
            StringPairLogger.logWarning("AudioRecorder", "startRecording failed: " + e);
            releaseRecorder();
            lockCamera();
        }
    }

    /**
     * Ends the video recording and keeps the file.
     */
    public void stopRecording() {
        stopRecorder();
        lockCamera();
    }

    /**
     * Ends the video recording and deletes the file.
     */
    public void discardRecording() {
        stopRecorder();
        lockCamera();
        getOutputFile().delete();
    }

    /**
     * Drops the recorded video so a new one can be taken under the same name.
     */
    public void resetRecording() {
        if (recording) {
            stopRecorder();
            lockCamera();
        }
        getOutputFile().delete();
    }

    // ---- internals ----

    private void ensureOutputDir() {
        if (outputDir != null && !outputDir.exists()) {
            outputDir.mkdirs();
        }
    }

    private void stopRecorder() {
        if (mediaRecorder != null && recording) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Stopping right after starting leaves no valid file.
                StringPairLogger.logWarning("AudioRecorder", "stop failed: " + e);
                getOutputFile().delete();
            }
        }
        recording = false;
        releaseRecorder();
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        recording = false;
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            camera.setDisplayOrientation(90);
            if (previewHolder != null) {
                camera.setPreviewDisplay(previewHolder);
            }
            camera.startPreview();
        } catch (Exception e) {
            StringPairLogger.logWarning("AudioRecorder", "camera failed: " + e);
            releaseCamera();
        }
    }

    private void lockCamera() {
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException e) {
                StringPairLogger.logWarning("AudioRecorder", "camera lock failed: " + e);
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                StringPairLogger.logWarning("AudioRecorder", "stopPreview failed: " + e);
            }
            camera.release();
            camera = null;
        }
    }
}
