/*
 * Helpers for the HTTP layer. One builds URL query strings, and the other finds a listener's
 * response class from its generic type argument.
 */
package com.calmevel.morespace.network.koalahttp;

import com.calmevel.morespace.network.response.BaseResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

public class KoalaHttpUtils {

    public static String getNameValuePair(Map<String, String> nameValuePairs) {
        // Starts as null, so an empty map returns null rather than an empty string.
        String pair = null;
        for (Map.Entry<String, String> entry : nameValuePairs.entrySet()
                ) {
            try {
                // Keys are used as given and values are URL-encoded as UTF-8. Example: {q="a b",
                // n="1"} gives "q=a+b&n=1", in the map's iteration order.
                if (null == pair)
                    pair = entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                else
                    pair = pair + "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return pair;
    }

    /**
     * 通过 KoalaTaskListener 子类的泛型参数获取响应类型
     */
    public static <T  extends BaseResponse> Class<T> parserClass(KoalaTaskListener<T> response) {
        Class<T> clazz = null;
        // Works only when the listener is a subclass declared with a concrete type, as in new
        // KoalaTaskListener<SubscriptionResponse>(...){...}, which yields
        // SubscriptionResponse.class; in every other case it returns null.
        Type type = response.getClass().getGenericSuperclass();
        if (null != type && type instanceof ParameterizedType) {
            clazz = (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
            if (null != clazz)
                return clazz;
        }
        return null;
    }
}
