/*
 * Wraps one shared Gson instance behind synchronized static methods. fromJson returns null for a
 * null or empty string and for any parse exception, so callers must check for null.
 */
package com.calmevel.morespace.network.koalahttp;

import android.text.TextUtils;

import com.google.gson.Gson;

public class KoalaGson {
    private static Gson gson = new Gson();

    synchronized public static <T> T fromJson(Class<T> classOfT, String json) {
        T t = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                t = gson.fromJson(json, classOfT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return t;
    }

    synchronized public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
