// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): the SDK's event broadcasts.
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;

/**
 * Sends SDK events as broadcasts inside this application. Each intent carries the params JSON
 * (session and group ids), the event code and, when there is one, the payload or the error.
 */
public class Broadcaster {

    public static final String EXTRA_PARAMS = "com.avoscloud.params";
    public static final String EXTRA_CODE = "com.avoscloud.code";
    public static final String EXTRA_PAYLOAD = "com.avoscloud.payload";
    public static final String EXTRA_ERROR = "com.avoscloud.error";

    public static void broadcast(String params, String action, String payload, int code) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_PARAMS, params);
        intent.putExtra(EXTRA_CODE, code);
        if (payload != null) {
            intent.putExtra(EXTRA_PAYLOAD, payload);
        }
        send(intent);
    }

    public static void broadcastError(String params, String action, Throwable error, int code) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_PARAMS, params);
        intent.putExtra(EXTRA_CODE, code);
        intent.putExtra(EXTRA_ERROR, error);
        send(intent);
    }

    /**
     * Without an application context there is no one to deliver to, and the event is dropped.
     */
    private static void send(Intent intent) {
        Context context = ContextHolder.getContext();
        if (context != null) {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
