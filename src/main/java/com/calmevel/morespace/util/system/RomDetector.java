/*
 * Guesses the device's ROM family from system traits. MIUI is reported when any of three ro.miui
 * keys appears in build.prop, and Flyme when android.os.Build exposes a public hasSmartBar method.
 */
package com.calmevel.morespace.util.system;

import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Method;

public class RomDetector {
    public static boolean isMiui() {
        boolean flag = false;
        try {
            BuildProp p = BuildProp.create();
            if (p.getProperty("ro.miui.ui.version.code", null) != null
                    || p.getProperty("ro.miui.ui.version.name", null) != null
                    || p.getProperty("ro.miui.internal.storage", null) != null) {
                flag = true;
            }
        } catch (IOException e) {
        }
        return flag;
    }

    public static boolean isFlyme() {
        boolean flag = false;
        try {
            Method method = Build.class.getMethod("hasSmartBar");
            // getMethod throws NoSuchMethodException when the method is absent, and the catch
            // turns that into false.
            if (method != null) {
                flag = true;
            }
        } catch (Exception e) {
        }
        return flag;
    }
}
