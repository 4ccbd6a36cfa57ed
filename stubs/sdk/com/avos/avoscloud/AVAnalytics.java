// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): analytics switch.
package com.avos.avoscloud;

import android.content.Context;

/**
 * Analytics of the SDK; only the crash report switch is kept, nothing is reported.
 */
public class AVAnalytics {

    private static boolean crashReportEnabled;

    public static void enableCrashReport(Context context, boolean enabled) {
        crashReportEnabled = enabled;
    }

    public static boolean isCrashReportEnabled() {
        return crashReportEnabled;
    }
}
