/*
 * Shows one full-screen image from the URL in the "intent_img_click" extra, caching it in the
 * app's images directory under the MD5 of the URL plus ".jpg". A cached file is shown at once.
 * Otherwise a background thread downloads it and hands the path to imageHandler, which shows it on
 * the main thread and asks the media scanner to index it. Tapping the image closes the screen, and
 * the save button only reports where images are kept, since a downloaded image is already stored
 * there.
 */
package com.calmevel.morespace.ui.fragment.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.Md5Util;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.views.largeimage.LargeImageView;
import com.calmevel.morespace.views.largeimage.region.FileRegionDecoderProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 专题内容中图片的加载
 */
public class TopicLoadImageActivity extends BaseActivity {

    private LargeImageView imageView;

    /**
     * Created on the main thread when the activity is built, so this no-argument Handler is bound
     * to that looper and handleMessage may touch the view.
     */
    Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String path = msg.getData().getString("path");
            imageView.setImage(new FileRegionDecoderProvider(path));
            // The scan broadcast makes the new file visible to gallery apps; cached files shown
            // directly skip it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
        }
    };

    private void loadImage(final String url, final File dir) {

        // The same URL always maps to the same name, so a second visit finds the cached file.
        File imgFile = new File(dir, Md5Util.md5(url) + ".jpg");

        if (imgFile.exists() && imgFile.isFile()) {
            //本地文件
            imageView.setImage(new FileRegionDecoderProvider(imgFile));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        InputStream inputStream = new URL(url).openConnection().getInputStream();
                        File imageFile;
                        try {
                            if (!dir.exists()) {
                                // mkdir makes only the last directory level.
                                dir.mkdir();
                            }

                            imageFile = new File(dir, Md5Util.md5(url) + ".jpg");
                            // Data goes to a side file first and takes the cache name only once complete.
                            File partFile = new File(dir, Md5Util.md5(url) + ".jpg.part");
                            FileOutputStream fileOutputStream = new FileOutputStream(partFile);
                            try {
                                byte[] b = new byte[1024];
                                int ch;
                                while ((ch = inputStream.read(b)) != -1) {
                                    fileOutputStream.write(b, 0, ch);
                                }
                                fileOutputStream.flush();
                            } finally {
                                fileOutputStream.close();
                            }
                            // If the rename fails, the partial file is deleted and no message is
                            // sent, so nothing is shown.
                            if (!partFile.renameTo(imageFile)) {
                                partFile.delete();
                                return;
                            }
                        } finally {
                            // The connection's stream is closed whether the copy succeeds or
                            // throws.
                            inputStream.close();
                        }

                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("path", imageFile.getPath());
                        message.setData(bundle);

                        imageHandler.sendMessage(message);

                    } catch (Exception e) {
                        // Any network or file error only prints a trace; the view is not updated.
                        e.printStackTrace();
                    }

                }
            }).start();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load_image);

        imageView = (LargeImageView) findViewById(R.id.picture);
        //点击图片退出
        imageView.setEnabled(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String imageUrl = getIntent().getStringExtra("intent_img_click");
        File downloadDir = FileUtils.getImagesDir();

        loadImage(imageUrl, downloadDir);

        ImageView saveButton = (ImageView) findViewById(R.id.save_img);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows only a toast naming the images directory; no copy is made, since loadImage
                // already saved the file there.
                ToastUtil.showToast(String.format(getString(R.string.save_img), FileUtils.getImagesDir()));
            }
        });
    }
}
