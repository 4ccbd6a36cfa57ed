// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): small helpers.
package com.avos.avoscloud;

import android.os.Looper;

import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * String checks, MIME types by file name, request ids and cache keys.
 */
public class AVUtils {

    private static final AtomicInteger requestId = new AtomicInteger();

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isBlankString(String text) {
        return isBlank(text);
    }

    /**
     * True for null or empty text.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Ids of the requests of this process, counting up from 1.
     */
    public static int nextRequestId() {
        return requestId.incrementAndGet();
    }

    /**
     * MIME type for the extension of a file name, or null when it is not known.
     */
    public static String getMimeTypeFromName(String name) {
        return URLConnection.guessContentTypeFromName(name);
    }

    /**
     * MIME type for the last path segment of a url (query and fragment left out), or null.
     */
    public static String getMimeTypeFromUrl(String url) {
        String path = url;
        int end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return getMimeTypeFromName(path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * A file-name safe key for any text: the hex MD5 of its UTF-8 bytes.
     */
    public static String toCacheKey(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
