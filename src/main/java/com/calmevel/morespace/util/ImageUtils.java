package com.calmevel.morespace.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.calmevel.morespace.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap helpers: decoding, JPEG encoding, sample sizes and local resized copies of remote
 * images.
 */
public class ImageUtils {

    /**
     * Encodes the bitmap as JPEG at the given quality (0-100).
     */
    public static byte[] compressBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A power-of-two sample size that keeps the decoded image at least minSideLength on its
     * short side and at most maxNumOfPixels in total; -1 leaves either bound out.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));
        int initialSize;
        if (upperBound < lowerBound) {
            initialSize = lowerBound;
        } else if (maxNumOfPixels == -1 && minSideLength == -1) {
            initialSize = 1;
        } else if (minSideLength == -1) {
            initialSize = lowerBound;
        } else {
            initialSize = upperBound;
        }
        int sampleSize = 1;
        if (initialSize <= 8) {
            while (sampleSize < initialSize) {
                sampleSize <<= 1;
            }
        } else {
            sampleSize = (initialSize + 7) / 8 * 8;
        }
        return sampleSize;
    }

    /**
     * The path of a file Uri, or the MediaStore data column of a content Uri; null when the Uri
     * has no local file.
     */
    public static String getFilePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String path = null;
            Cursor cursor = null;
            try {
                cursor = MainApplication.getInstance().getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        path = cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return path;
        }
        return null;
    }

    /**
     * Downloads the image at url and writes a JPEG copy that fits in width x height and maxBytes
     * to the cache directory. The download runs on its own thread, so this may be called from the
     * main thread, which waits for it. Returns null when the image cannot be had.
     */
    public static File getResizedImageFile(final String url, int width, int height, int maxBytes) {
        if (TextFormatter.isBlank(url)) {
            return null;
        }
        final File downloaded = new File(FileUtils.getCacheDir(), FileUtils.buildUniqueName());
        final boolean[] done = {false, false};
        Thread download = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = download(url, downloaded);
                synchronized (done) {
                    if (done[1]) {
                        downloaded.delete();
                    } else {
                        done[0] = ok;
                    }
                }
            }
        });
        download.start();
        try {
            download.join(30000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (done) {
            if (!done[0]) {
                done[1] = true;
                download.interrupt();
                downloaded.delete();
                return null;
            }
        }
        File resized = new File(FileUtils.getCacheDir(), FileUtils.buildUniqueName() + ".jpg");
        FileUtils.compressImage(downloaded, resized, width, height, maxBytes);
        downloaded.delete();
        return resized.exists() ? resized : null;
    }

    private static boolean download(String url, File target) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
