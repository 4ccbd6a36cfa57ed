/*
 * Loads the native compression libraries and bridges to them. Each instance registers itself with
 * native code on construction and unregisters in finalize. Work starts through setDataSource on a
 * background thread. Native code reports progress back through postEventFromNative, which turns
 * start and end messages into BooleanFlag events on the EventBus.
 */
package com.calmevel;

import android.util.Log;

import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.media.BooleanFlag;

import java.lang.ref.WeakReference;

public class Compress {
    static final String TAG = "Compress";
    static {
        // Runs once, when the class is first initialized, so every library here is loaded, in this
        // order, before any native method can be called.
        System.loadLibrary("x264-148");
        System.loadLibrary("compress");
        System.loadLibrary("avutil-54");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("avdevice-56");
        System.loadLibrary("swresample-1");
        System.loadLibrary("swscale-3");
        System.loadLibrary("avfilter-5");
        System.loadLibrary("postproc-53");
    }

    private native void _setDataSource(String src, String resolution, String frame_rate, String bitRate);
    private native void native_setup(Object cameraview_this);
    private native void native_finalize();

    public Compress(){
        // Passes a weak reference instead of this, so the reference handed to native code does not
        // by itself keep the instance reachable.
        native_setup(new WeakReference<Compress>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            native_finalize();
        } finally {
            super.finalize();
        }
    }

     static int MSG_TEST = 0;
     static int MSG_START = 1;
     static int MSG_END = 2;

    /**
     * Called from native code to report the start and end of a compression run.
     */
    private static void postEventFromNative(Object weakThiz, int what, int arg1, String str) {
        // MSG_START posts a false flag and MSG_END a true one. Any other code, MSG_TEST included,
        // posts nothing.
        if (what == MSG_START) {
            Log.d("Compress", "start " + arg1 + " & " + str);
            EventBus.getInstance().post(new BooleanFlag(false));
        } else if (what == MSG_END) {
            Log.d("Compress", "end " + arg1 + " & " + str);
            EventBus.getInstance().post(new BooleanFlag(true));
        }
    }

    public void setDataSource(final String src, final String resolution, final String frame_rate, final String bitRate) {
        // Each call starts a new thread, so it returns at once, and overlapping calls run the
        // native work concurrently.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                _setDataSource(src, resolution, frame_rate, bitRate);
            }
        });
        thread.start();
    }

}
