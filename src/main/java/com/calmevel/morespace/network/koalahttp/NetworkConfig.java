/*
 * HTTP timeout values plus the name and size of the response cache.
 */
package com.calmevel.morespace.network.koalahttp;

public class NetworkConfig {

    public static final int HTTP_CONNECT_TIMEOUT = 10000;
    public static final int HTTP_READ_TIMEOUT = 15000;
    public static final int HTTP_WRITE_TIMEOUT = 15000;

    public static final String RESPONSE_CACHE = "cache_response";
    /**
     * 32 * 1024 * 1024 comes to 33,554,432 bytes.
     */
    public static final int RESPONSE_CACHE_SIZE = 32 * 1024 * 1024;//32M

}
