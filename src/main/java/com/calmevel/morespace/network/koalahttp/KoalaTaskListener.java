package com.calmevel.morespace.network.koalahttp;

import android.os.Handler;
import android.os.Looper;

import com.calmevel.morespace.network.response.BaseResponse;

/**
 * Receives the response of a RequestLogic. The type argument names the response class that
 * KoalaHttpUtils.parserClass parses the body into. onResponse and then onFinish run on the main
 * thread, or on the calling worker thread for a listener built with MODE.BACKGROUND.
 */
public abstract class KoalaTaskListener<T extends BaseResponse> {

    public enum MODE {
        MAIN,
        BACKGROUND
    }

    private final MODE mode;

    public KoalaTaskListener() {
        this(MODE.MAIN);
    }

    public KoalaTaskListener(MODE mode) {
        this.mode = mode;
    }

    protected abstract void onResponse(T response);

    /**
     * Called after onResponse, on the same thread.
     */
    protected void onFinish() {

    }

    public void onResponseResult(final BaseResponse response) {
        if (mode == MODE.BACKGROUND) {
            deliver(response);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(response);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(BaseResponse response) {
        onResponse((T) response);
        onFinish();
    }
}
