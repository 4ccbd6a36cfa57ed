/*
 * Keeps a Weibo OAuth token across app runs by writing its uid, access token, refresh token and
 * expiry time into a private SharedPreferences file, and rebuilding a token from them later.
 * saveToken and loadToken share only the file name and the four keys, so both must keep using the
 * same ones.
 */
package com.calmevel.morespace.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token between shares in its own SharedPreferences file.
 */
public class WeiboTokenStore {

    private static final String PREFS_NAME = "weibo_token";
    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    /**
     * Stores the token; a null token is ignored.
     */
    public static void saveToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_UID, token.getUid());
        editor.putString(KEY_ACCESS_TOKEN, token.getToken());
        editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
        editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a loadToken right after already sees the new values.
        editor.apply();
    }

    /**
     * The stored token, or null when none was stored.
     */
    public static Oauth2AccessToken loadToken(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Only the access token key decides whether a token exists; if it is present, any other
        // key that is missing reads back as an empty string.
        if (!pref.contains(KEY_ACCESS_TOKEN)) {
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setUid(pref.getString(KEY_UID, ""));
        token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
        token.setRefreshToken(pref.getString(KEY_REFRESH_TOKEN, ""));
        // A missing expiry reads back as 0.
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
        return token;
    }
}
