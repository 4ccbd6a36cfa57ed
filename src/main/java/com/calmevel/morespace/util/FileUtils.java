package com.calmevel.morespace.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.network.response.STSResponse;
import com.calmevel.morespace.network.response.model.MetaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.UUID;

/**
 * Where the app keeps its files, and file helpers. Files the user keeps (saved images) live under
 * the app's files directory; files that can be made again (message media, camera and crop temp
 * files, topic images, recorded video, web cache) live under the cache directory that "clear
 * cache" empties. Every directory getter creates its directory when it is missing.
 */
public class FileUtils {

    /**
     * Authority of the FileProvider declared in the manifest.
     */
    public static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider";

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static File ensureDir(File dir) {
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static File getFilesRoot() {
        Context context = MainApplication.getInstance();
        File root = isStorageMounted() ? context.getExternalFilesDir(null) : null;
        if (root == null) {
            root = context.getFilesDir();
        }
        return ensureDir(root);
    }

    /**
     * The cache directory that "clear cache" sizes and deletes.
     */
    public static File getCacheDir() {
        Context context = MainApplication.getInstance();
        File cache = isStorageMounted() ? context.getExternalCacheDir() : null;
        if (cache == null) {
            cache = context.getCacheDir();
        }
        return ensureDir(cache);
    }

    /**
     * Images of private letters, sent and downloaded.
     */
    public static File getMessagesDir() {
        return ensureDir(new File(getCacheDir(), "messages"));
    }

    /**
     * Images the user saved.
     */
    public static File getImagesDir() {
        return ensureDir(new File(getFilesRoot(), "images"));
    }

    /**
     * Camera and crop temp files.
     */
    public static File getPhotoDir() {
        return ensureDir(new File(getCacheDir(), "photo"));
    }

    /**
     * Compressed topic and reply images waiting for upload.
     */
    public static File getTopicImageDir() {
        return ensureDir(new File(getCacheDir(), "topic"));
    }

    /**
     * Videos picked for a private letter are compressed here. It is the messages dir: the
     * thumbnail is saved there and looked up next to the video under the path reported with it.
     */
    public static File getVideoDir() {
        return getMessagesDir();
    }

    /**
     * App cache of the web views.
     */
    public static File getWebDir() {
        return ensureDir(new File(getCacheDir(), "web"));
    }

    /**
     * A new file name that no other call returns.
     */
    public static String buildUniqueName() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The public URL of a topic image uploaded from the given local path. It has the same key as
     * OssTransfer.uploadFileSync gives the upload.
     */
    public static String buildOssUrl(STSResponse sts, String path) {
        return "https://" + sts.oss_bucket_name + ".oss-" + sts.oss_area + ".aliyuncs.com"
                + File.separator + sts.oss_dir_name + "/images/" + new File(path).getName() + ".jpg";
    }

    /**
     * A Uri other apps can open for the file: a FileProvider content Uri from Android 7, a file
     * Uri before. Null for a null file.
     */
    public static Uri getFileUri(Context context, File file) {
        if (file == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context,
                    context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Size of the file or directory tree in readable form, e.g. "0B", "12.5KB", "1.2MB".
     */
    public static String formatFileSize(File file) {
        long size = sizeOf(file);
        DecimalFormat format = new DecimalFormat("0.0");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * Writes a JPEG copy of src to dst that fits in maxWidth x maxHeight and, lowering the
     * quality as needed, in maxBytes. Returns the width and height of the written image; both
     * are 0 when src cannot be decoded or dst cannot be written.
     */
    public static MetaData compressImage(File src, File dst, int maxWidth, int maxHeight, int maxBytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getPath(), options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth
                || options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(src.getPath(), options);
        if (bitmap == null) {
            return new MetaData(0, 0);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > maxWidth || height > maxHeight) {
            float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
            int scaledWidth = Math.max(1, Math.round(width * scale));
            int scaledHeight = Math.max(1, Math.round(height * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
            width = scaledWidth;
            height = scaledHeight;
        }
        int quality = 100;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        bitmap.recycle();
        FileOutputStream fos = null;
        try {
            ensureDir(dst.getParentFile());
            fos = new FileOutputStream(dst);
            out.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            return new MetaData(0, 0);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new MetaData(height, width);
    }
}
