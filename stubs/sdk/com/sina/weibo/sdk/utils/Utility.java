// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): small helpers.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

    private Utility() {
    }

    /**
     * A fresh unique id, e.g. for a shared object's identify.
     */
    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
