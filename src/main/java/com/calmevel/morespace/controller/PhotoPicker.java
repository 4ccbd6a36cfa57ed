/*
 * Drives photo selection and square cropping for a host activity. selectPhotoAction clears old
 * temp files, then opens the camera, the album, or a chooser dialog whose callbacks lead to the
 * same two paths. The camera writes to tempimg.jpg and the album returns a uri. The host must
 * catch the results for request codes 4113 and 4114 and pass them to startCrop, which crops the
 * image to a square saved as temp.jpg.
 */
package com.calmevel.morespace.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.ImageUtils;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.StringPairLogger;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

import java.io.File;
import java.io.IOException;

public class PhotoPicker implements PhotoSelectDialog.PhotoSelectListener {
    /**
     * Static, so creating a new PhotoPicker replaces the host used by all existing ones.
     */
    private static FragmentActivity host;
    /**
     * Replaced only by a positive size passed to selectPhotoAction; otherwise it stays 300.
     */
    private int imageSize = 300;

    public PhotoPicker(FragmentActivity host) {
        PhotoPicker.host = host;
    }

    private void takePhoto() {
        try {
            // Opening and at once releasing the camera probes whether it is available. An
            // exception shows the permission toast and stops, while a null camera shows the toast
            // and still goes on to the storage check.
            Camera camera = Camera.open();
            if (camera != null) {
                camera.release();
            } else {
                ToastUtil.showResToast(R.string.no_camera_permission);
            }
        } catch (Exception e) {
            ToastUtil.showResToast(R.string.no_camera_permission);
            return;
        }
        if (FileUtils.isStorageMounted()) {
            captureToFile();
        } else {
            ToastUtil.showResToast(R.string.dialog_upload_img_sd_empty);
        }
    }

    private void pickFromAlbum() {
        if (FileUtils.isStorageMounted()) {
            openAlbum();
        } else {
            ToastUtil.showResToast(R.string.dialog_upload_img_sd_empty);
        }
    }

    private void captureToFile() {
        try {
            // The file is deleted and recreated empty so the camera app writes into a fresh file.
            // If createNewFile returns false, nothing is launched and no toast appears.
            File imgFile = new File(FileUtils.getPhotoDir(), "tempimg.jpg");
            imgFile.delete();
            if (imgFile.createNewFile()) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri imgUri = FileUtils.getFileUri(host, imgFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                host.startActivityForResult(intent, 4113);
            }
        } catch (ActivityNotFoundException e) {
            ToastUtil.showResToast(R.string.dialog_upload_img_photograph_error);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.showResToast(R.string.dialog_upload_img_photograph_error);
        }
    }

    private void openAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            host.startActivityForResult(intent, 4114);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showResToast(R.string.dialog_upload_img_album_error);
        }
    }

    public void clearTempImages() {
        File tempFile = new File(FileUtils.getPhotoDir(), "temp.jpg");
        FileUtils.deleteRecursively(tempFile);

        File imgTempFile = new File(FileUtils.getPhotoDir(), "tempimg.jpg");
        FileUtils.deleteRecursively(imgTempFile);

        // Evicting both uris from Fresco's cache keeps a later load of the same path from showing
        // the previous image.
        ImagePipeline imagePipeline = Fresco.getImagePipeline();

        if (FileUtils.getFileUri(host, tempFile) != null) {
            imagePipeline.evictFromCache(FileUtils.getFileUri(host, tempFile));
        }

        if (FileUtils.getFileUri(host, imgTempFile) != null) {
            imagePipeline.evictFromCache(FileUtils.getFileUri(host, imgTempFile));
        }

    }


    /**
     * A null action shows the chooser unless the host is finishing, while "action_pick_photo" and
     * "action_take_photo" go straight to a source. Any other string only clears the temp files.
     */
    public void selectPhotoAction(int imagSize, String action) {
        clearTempImages();
        if (imagSize > 0) {
            this.imageSize = imagSize;
        }
        if (action == null) {
            if (!host.isFinishing()) {
                new PhotoSelectDialog(host, this).show();
            }
        } else if (action.equals("action_pick_photo")) {
            pickFromAlbum();
        } else if (action.equals("action_take_photo")) {
            takePhoto();
        }
    }


    public void startCrop(Intent data, boolean isCamera) {
        String filePath = null;

        // Camera results are read from the known temp file rather than from data, since the
        // capture was sent to EXTRA_OUTPUT. Album results must carry a uri, and an unresolvable
        // one leaves filePath null so no crop starts.
        if (isCamera) {
            File tempFile = new File(FileUtils.getPhotoDir(), "tempimg.jpg");
            filePath = tempFile.getPath();
        } else {
            Uri uri = data.getData();
            if (uri != null) {
                filePath = ImageUtils.getFilePath(uri);
            }
        }

        StringPairLogger.logInfo("cut_photo_path", filePath);

        if (!TextFormatter.isBlank(filePath)) {
            com.yalantis.ucrop.UCrop.Options options = new com.yalantis.ucrop.UCrop.Options();
            options.setToolbarColor(host.getResources().getColor(R.color.bg));

            // Before API 23 the status bar icons cannot be darkened, so a black bar keeps them
            // readable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                options.setStatusBarColor(host.getResources().getColor(R.color.black));
            } else {
                options.setStatusBarColor(host.getResources().getColor(R.color.bg));
            }
            options.setToolbarWidgetColor(host.getResources().getColor(R.color.black));
            options.setActiveWidgetColor(host.getResources().getColor(R.color.focus));
            options.setHideBottomControls(true);

            com.yalantis.ucrop.UCrop.of(Uri.fromFile(new File(filePath)), getTempImageUri())
                    .withAspectRatio(1.0f, 1.0f)
                    .withMaxResultSize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
                    .withOptions(options)
                    .start(host);
        }
    }

    public Uri getTempImageUri() {
        Uri tempImageUri = null;
        // Returns null when external storage is not mounted.
        if (FileUtils.isStorageMounted()) {
            File cropImgFile = new File(FileUtils.getPhotoDir(), "temp.jpg");
            tempImageUri = Uri.parse("file://" + cropImgFile.getPath());
        }
        return tempImageUri;
    }

    @Override
    public void onTakePhoto() {
        takePhoto();
    }

    @Override
    public void onPickPhoto() {
        pickFromAlbum();
    }


}
