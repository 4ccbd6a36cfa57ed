/*
 * Static helpers that report device, system, app-version and network facts and convert seconds to
 * milliseconds.
 */
package com.calmevel.morespace.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.calmevel.morespace.MainApplication;

public class SystemInfoUtils {

    public static long toMillis(double second) {
        // The cast truncates toward zero: 1.5 gives 1500 and 0.0019 gives 1.
        return (long) (second * 1000);
    }

    public static String getCurrentUserId() {
        // The user id here is the device id stored in UserPreferences.
        return UserPreferences.getInstance().getDeviceId();
    }

    public static boolean isNetworkAvailable(Context mContext) {
        // A null context, or no active network, counts as unavailable.
        if (mContext != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + "_" + Build.PRODUCT + "_" + Build.MODEL;
    }

    public static String getSdkVersion() {
        return "SDK-" + Build.VERSION.SDK_INT + "_SYSTEM-" + Build.VERSION.RELEASE;
    }
    
    public static String getAppVersionName() {
        // Any failure in the package lookup yields "0".
        String versionName="0";
        try {
            PackageInfo info = MainApplication.getInstance().getPackageManager().getPackageInfo(
                    MainApplication.getInstance().getPackageName(), 0);
            versionName=info.versionName;
        } catch (Exception e2) {
            versionName="0";
        }
        return versionName;
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

}
