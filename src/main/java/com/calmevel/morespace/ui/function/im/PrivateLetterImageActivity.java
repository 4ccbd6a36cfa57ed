/*
 * Shows a chat image full screen and saves it to the shared images folder. onCreate decodes the
 * local path extra into a screen-fitted bitmap with pinch zoom. If that gives no bitmap, it
 * downloads the original link and hands the file to a LargeImageView instead. downloadImage copies
 * on a worker thread and posts the outcome to the main looper, where the shared fromNetwork flag
 * chooses between showing the file and reporting a save. A tap on either image view closes the
 * screen.
 */
package com.calmevel.morespace.ui.function.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.Md5Util;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.largeimage.LargeImageView;
import com.calmevel.morespace.views.largeimage.region.FileRegionDecoderProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

public class PrivateLetterImageActivity extends BaseActivity {


    private LargeImageView largeImageView;

    private ProgressBar loadingBar;

    private ImageView imageView;


    /**
     * Set true by the paths that want the downloaded image shown, and false by the save button. It
     * is read on the main thread when a download finishes, so whichever button was pressed last
     * decides what that download's result does.
     */
    private boolean fromNetwork;

    /**
     * Stores the bytes at link in the images folder under an MD5-of-link name. Repeated calls for
     * one link therefore reuse one file and skip copying the body once it exists. The work runs on
     * a new thread, and the finally block posts one main-thread callback whatever the outcome.
     */
    private void downloadImage(final String link) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    URL url = new URL(link);
                    InputStream inputStream = url.openConnection().getInputStream();

                    File fileDir = FileUtils.getImagesDir();
                    if (!fileDir.exists()) {
                        fileDir.mkdir();
                    }
                    file = new File(fileDir, Md5Util.md5(link) + ".jpg");
                    if (!file.exists()) {
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] temp = new byte[1024];
                        int i = 0;
                        // Copies in 1024-byte chunks. read returns -1 at end of stream, and each
                        // write uses only the i bytes actually read.
                        while ((i = inputStream.read(temp)) != -1) {
                            fos.write(temp, 0, i);
                        }
                        fos.flush();
                        fos.close();
                        //主动通知手机媒体库更新
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getPath())));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A download cut off midway must not stay behind as the cached file.
                    if (file != null) {
                        file.delete();
                    }
                } finally {
                    // The finally block runs on both success and failure. finalFile stays null
                    // when the URL fails before the name is set, which leads to the error toast.
                    final File finalFile = file;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The image is displayed only when viewing was requested and the file
                            // exists. Otherwise an existing file gets the save-location toast, and
                            // a download that left no file an error toast.
                            if (fromNetwork && finalFile != null && finalFile.exists()) {
                                // Swaps the preview ImageView for the LargeImageView holding the
                                // downloaded file, and hides the spinner shown before the download
                                // started.
                                largeImageView.setImage(new FileRegionDecoderProvider(finalFile));
                                largeImageView.setVisibility(View.VISIBLE);
                                loadingBar.setVisibility(View.GONE);
                                imageView.setVisibility(View.INVISIBLE);
                            } else if (finalFile != null && finalFile.exists()) {
                                // Reached when fromNetwork is false and the file exists, whether
                                // newly downloaded or already cached. save_img is formatted with
                                // the images folder path.
                                ToastUtil.showToast(String.format(getString(R.string.save_img), FileUtils.getImagesDir()));
                            } else {
                                loadingBar.setVisibility(View.GONE);
                                ToastUtil.showResToast(R.string.error_unknown);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Copies the file at path into the images folder under a random UUID name, so each save makes
     * a new copy, unlike downloadImage's one file per link. It runs on the calling thread. A null,
     * missing or unreadable path is caught and only printed, so no toast appears.
     */
    private void saveLocalImage(String path) {
        try {

            File fromFile = new File(path);
            FileInputStream fileInputStream = new FileInputStream(fromFile);

            byte[] temp = new byte[1024];
            int i = 0;

            File fileDir = FileUtils.getImagesDir();
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
            File file = new File(fileDir, UUID.randomUUID() + ".jpg");

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            while ((i = fileInputStream.read(temp)) != -1) {
                fileOutputStream.write(temp, 0, i);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            fileInputStream.close();
            //主动通知手机媒体库更新
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getPath())));
            ToastUtil.showToast(String.format(getString(R.string.save_img), FileUtils.getImagesDir()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_letter_image);

        // The local path is tried first. When it is blank or holds no readable image, the activity
        // downloads the original link instead.
        final String imgPathIsBlank = getIntent().getStringExtra("intent_img_path");
        final String originImgPathIsBlank = getIntent().getStringExtra("intent_original_img_path");

        loadingBar = (ProgressBar) findViewById(R.id.loading);
        largeImageView = (LargeImageView) findViewById(R.id.picture);
        MyTextView loadImageView = (MyTextView) findViewById(R.id.load_image);
        imageView = (ImageView) findViewById(R.id.iv_pl_image);
        ViewCompat.setTransitionName(imageView, "picture");
        Bitmap b = TextFormatter.isBlank(imgPathIsBlank) ? null : BitmapFactory.decodeFile(imgPathIsBlank);
        if (b != null) {
            Matrix m = new Matrix();
            // Fit-inside scale: the smaller of the two screen-to-bitmap ratios, so neither side
            // exceeds the screen. Example: a 1080x1920 screen and a 540x1440 bitmap give ratios
            // 2.0 and 1.333, so the bitmap is scaled by 1.333 to 720x1920.
            float temp = Math.min(ScreenUtils.getScreenWidth() / (float) b.getWidth(), ScreenUtils.getScreenHeight() / (float) b.getHeight());
            m.setScale(temp, temp);
            Bitmap dstbmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
            imageView.setImageBitmap(dstbmp);
            // The attacher adds pinch zoom and pan to the plain ImageView. A single tap on it
            // leaves through onBackPressed.
            uk.co.senab.photoview.PhotoViewAttacher imageAttacher = new uk.co.senab.photoview.PhotoViewAttacher(imageView);//针对ImageView添加浏览该组件动作
            imageAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);//设置缩放开始观察
            imageAttacher.setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    onBackPressed();
                }
            });

        } else {
            // No usable local bitmap, so the download is marked for display and the spinner is
            // shown. The download starts after 250 ms on this thread's Handler, and downloadImage
            // then moves the work to its own thread.
            fromNetwork = true;
            loadingBar.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    downloadImage(originImgPathIsBlank);
                }
            }, 250);

        }

        ImageView saveLargeImg = (ImageView) findViewById(R.id.save_img);
        saveLargeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fromNetwork makes the download callback report a save instead of
                // swapping in the large image. With no original link the local file is copied;
                // otherwise the original is downloaded or its cached copy reused.
                fromNetwork = false;
                if (TextFormatter.isBlank(originImgPathIsBlank)) {
                    saveLocalImage(imgPathIsBlank);
                } else {
                    downloadImage(originImgPathIsBlank);
                }

            }
        });

        loadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an original link this repeats the display download. Without one there is
                // nothing larger to fetch, and the load_original_image_success toast is shown.
                if (!TextFormatter.isBlank(originImgPathIsBlank)) {
                    fromNetwork = true;
                    loadingBar.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadImage(originImgPathIsBlank);
                        }
                    }, 250);
                } else {
                    ToastUtil.showResToast(R.string.load_original_image_success);
                }

            }
        });

        largeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

}
