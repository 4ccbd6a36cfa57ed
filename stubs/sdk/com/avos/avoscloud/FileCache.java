// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): download cache of files.
package com.avos.avoscloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the content of a file url into the cache, where getCacheFile finds it. Works with
 * every url java.net.URL can open (http, https, file).
 */
public class FileCache {

    private final SaveCallback callback;
    private final ProgressCallback progressCallback;
    private volatile boolean cancelled;

    public FileCache(SaveCallback callback, ProgressCallback progressCallback) {
        this.callback = callback;
        this.progressCallback = progressCallback;
    }

    /**
     * The cache file for a url; it exists once the url has been fetched.
     */
    public static File getCacheFile(String url) {
        return new File(new File(FileUtils.baseDir(), "avfile-cache"), AVUtils.toCacheKey(url));
    }

    /**
     * Stops a running fetch; it then fails and leaves no cache file.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
    }

    /**
     * Downloads url into its cache file. Returns null on success and the failure otherwise.
     */
    public AVException fetch(String url) {
        AVException error = null;
        File target = getCacheFile(url);
        File part = new File(target.getPath() + ".part");
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (cancelled) {
                    throw new IOException("Download cancelled");
                }
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            error = ErrorFactory.fromThrowable(e, null);
        }
        if (error == null && !part.renameTo(target)) {
            error = new AVException(999, "Cannot write cache file " + target);
        }
        part.delete();
        if (progressCallback != null && error == null) {
            progressCallback.done(100, null);
        }
        if (callback != null) {
            callback.done(error);
        }
        return error;
    }
}
