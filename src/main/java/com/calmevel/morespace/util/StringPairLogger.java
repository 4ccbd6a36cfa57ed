package com.calmevel.morespace.util;

import android.util.Log;

/**
 * Writes a tag and a message to the Android log at info, warning or error level.
 */
public class StringPairLogger {

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
