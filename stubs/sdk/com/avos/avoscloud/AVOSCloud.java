// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): SDK initialisation.
package com.avos.avoscloud;

import android.content.Context;

/**
 * Entry point of the SDK: keeps the application context and the app id and key. Nothing is sent
 * anywhere.
 */
public class AVOSCloud {

    public static Context applicationContext;
    private static String applicationId;
    private static String clientKey;
    private static boolean debugLogEnabled;

    public static void initialize(Context context, String applicationId, String clientKey) {
        AVOSCloud.applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        AVOSCloud.applicationId = applicationId;
        AVOSCloud.clientKey = clientKey;
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }

    public static boolean isDebugLogEnabled() {
        return debugLogEnabled;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static String getClientKey() {
        return clientKey;
    }
}
