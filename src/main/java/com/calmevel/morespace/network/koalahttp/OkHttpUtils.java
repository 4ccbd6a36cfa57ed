/*
 * Keeps one shared OkHttpClient, created on first use through a double-checked singleton, with a
 * 32 MiB response cache under the application's cache directory and fixed timeouts. It can also
 * build a separate client that has no timeouts and no cache.
 */
package com.calmevel.morespace.network.koalahttp;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import com.calmevel.morespace.MainApplication;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class OkHttpUtils {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile OkHttpUtils instance = null;
    private OkHttpClient client ;
    private OkHttpUtils() {
        File cacheDir = new File(MainApplication.getInstance().getCacheDir(), "cache_response");
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 1024 * 1024 * 32 = 33,554,432 bytes, stored in the cache_response subfolder.
        builder.cache(new Cache(cacheDir, 1024 * 1024 * 32));
        // Connect gives up after 10 s; the read and write timeouts below are 15 s each.
        builder.connectTimeout(10 * 1000, TimeUnit.MILLISECONDS);
        builder.readTimeout(15 * 1000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(15 * 1000, TimeUnit.MILLISECONDS);
        client = builder.build();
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

    public OkHttpClient getHttpClient() {
        return client;
    }
    /**
     * Each call builds a new client without the cache; in OkHttp a zero timeout means none, so
     * connects, reads and writes can block indefinitely.
     */
    public OkHttpClient getIMClient() {
        OkHttpClient.Builder builderIM = new OkHttpClient.Builder();
        builderIM.connectTimeout(0, TimeUnit.MILLISECONDS);
        builderIM.readTimeout(0, TimeUnit.MILLISECONDS);
        builderIM.writeTimeout(0, TimeUnit.MILLISECONDS);
        OkHttpClient clientIM = builderIM.build();
        return clientIM;
    }

}
