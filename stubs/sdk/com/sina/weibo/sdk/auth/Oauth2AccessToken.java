// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): a Weibo OAuth2 access token.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * An access token as returned by a Weibo authorization: token, refresh token, user id and the
 * time (ms since the epoch) it expires.
 */
public class Oauth2AccessToken {

    private String uid = "";
    private String token = "";
    private String refreshToken = "";
    private long expiresTime = 0;

    public Oauth2AccessToken() {
    }

    public Oauth2AccessToken(String token, String expiresIn) {
        this.token = token;
        setExpiresIn(expiresIn);
    }

    /**
     * Reads the values of a completed authorization; null for a null bundle.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null)
            return null;
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        accessToken.setUid(getString(bundle, "uid"));
        accessToken.setToken(getString(bundle, "access_token"));
        accessToken.setExpiresIn(getString(bundle, "expires_in"));
        accessToken.setRefreshToken(getString(bundle, "refresh_token"));
        return accessToken;
    }

    private static String getString(Bundle bundle, String key) {
        String value = bundle.getString(key);
        return value == null ? "" : value;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    /**
     * Seconds from now; an empty or "0" value leaves the expiry unset.
     */
    public void setExpiresIn(String expiresIn) {
        if (!TextUtils.isEmpty(expiresIn) && !expiresIn.equals("0"))
            setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
    }
}
