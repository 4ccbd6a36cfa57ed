// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): SDK settings.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

/**
 * Settings of the SDK: the debug log switch (set through AVOSCloud.setDebugLogEnabled), the last
 * connection error (null or blank while connected) and the handler that runs work on the main
 * thread.
 */
public class AVConfig {

    static String connectionError;

    static final Handler handler = new Handler(Looper.getMainLooper());

    static boolean isDebugLogEnabled() {
        return AVOSCloud.isDebugLogEnabled();
    }
}
