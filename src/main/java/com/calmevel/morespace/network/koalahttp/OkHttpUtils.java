package com.calmevel.morespace.network.koalahttp;

import b.c_2;
import b.w;

import com.calmevel.morespace.MainApplication;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide holder of one shared client, created lazily on the first getInstance call.
 */
public class OkHttpUtils {
    private static OkHttpUtils instance = null;
    private w client ;
    private OkHttpUtils() {
        File cacheDir = new File(MainApplication.getInstance().getCacheDir(), "cache_response");
        w.a_2 builder = new w.a_2();
        // 1024 * 1024 * 32 = 33,554,432 bytes, passed along with the cache_response folder under
        // the app cache directory.
        builder.a(new c_2(cacheDir, 1024 * 1024 * 32));
        // 10 * 1000 = 10,000 ms; the next two calls each get 15 * 1000 = 15,000 ms.
        builder.a(10 * 1000, TimeUnit.MILLISECONDS);
        builder.b(15 * 1000, TimeUnit.MILLISECONDS);
        builder.c(15 * 1000, TimeUnit.MILLISECONDS);
        client = builder.a();
    }

    public static OkHttpUtils getInstance() {
        if(instance == null) {
            synchronized (OkHttpUtils.class) {
                if(instance == null) {
                    instance = new OkHttpUtils();
                }
            }
        }
        return instance;
    }

    public w getHttpClient() {
        return client;
    }
    /**
     * Builds a new client on every call, separate from the shared one, with zero passed for all
     * three values.
     */
    public w getIMClient() {
        w.a_2 builderIM = new w.a_2();
        builderIM.a(0, TimeUnit.MILLISECONDS);
        builderIM.b(0, TimeUnit.MILLISECONDS);
        builderIM.c(0, TimeUnit.MILLISECONDS);
        w clientIM = builderIM.a();
        return clientIM;
    }

}
