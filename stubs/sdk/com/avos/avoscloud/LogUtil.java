// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): the SDK's logger.
package com.avos.avoscloud;

import android.util.Log;

/**
 * Logging of the SDK; log writes to the Android log.
 */
public class LogUtil {

    public static class log {

        public static void d(String tag, String msg) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
