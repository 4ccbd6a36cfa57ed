/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters; null or empty input returns
 * an empty string without hashing.
 */
package com.calmevel.morespace.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public synchronized static String md5(final String clearText){
        String md5 = "";
        if (TextUtils.isEmpty(clearText)){
            return md5;
        }
        try {
            MessageDigest md= MessageDigest.getInstance("MD5");
            md.reset();
            // No charset is given, so the bytes use the platform default charset.
            md.update(clearText.getBytes());
            byte[] result=md.digest();
            md5=toHex(result);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return md5;
    }

    private synchronized static String toHex(byte[] buf) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            // Masking gives 0-255, so byte -1 becomes "ff"; values below 16 get a leading zero, so
            // 10 becomes "0a".
            int val = ((int) buf[i]) & 0xff;
            if (val < 0x10) {
                builder.append("0");
            }
            builder.append(Integer.toHexString(val));
        }
        return builder.toString();
    }
}
