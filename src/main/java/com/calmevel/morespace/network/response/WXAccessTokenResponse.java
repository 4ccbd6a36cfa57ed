/*
 * Holds a token exchange result: access and refresh tokens, expiry as a string, openid, scope and
 * unionid, plus errcode and errmsg.
 */
package com.calmevel.morespace.network.response;

public class WXAccessTokenResponse extends BaseResponse {
    public String access_token;
    public String expires_in;
    public String refresh_token;
    public String openid;
    public String scope;

    public String unionid;

    public String errcode;
    public String errmsg;

}
