// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): file helpers.
package com.avos.avoscloud;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads files into memory and keeps small text files (message bodies) under the SDK's own
 * directory, one sub-directory per key.
 */
public class FileUtils {

    private static final FileUtils instance = new FileUtils();

    public static FileUtils getInstance() {
        return instance;
    }

    /**
     * The whole file, or null when it cannot be read.
     */
    public static byte[] readFileToBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes content (UTF-8) as fileName inside the directory dirKey, replacing an older file.
     */
    public void save(String dirKey, String fileName, String content) {
        File dir = new File(new File(baseDir(), "avoscloud"), dirKey);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logs.ErrorLogger.error("Cannot save " + fileName + ": " + e);
        }
    }

    /**
     * The application's cache directory, or the temporary directory before the SDK has a context.
     */
    static File baseDir() {
        Context context = ContextHolder.getContext();
        return context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
    }
}
