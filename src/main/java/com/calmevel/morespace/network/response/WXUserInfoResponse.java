/*
 * Holds user profile strings identified by openid and unionid, a raw untyped privilege List, and
 * errcode and errmsg strings. Every field is a String or List, so each starts null until assigned.
 */
package com.calmevel.morespace.network.response;

import java.util.List;

public class WXUserInfoResponse extends BaseResponse {
    public String openid;
    public String nickname;

    public String sex;
    public String language;
    public String province;
    public String city;
    public String country;
    public String headimgurl;
    public List privilege;

    public String unionid;

    public String errcode;
    public String errmsg;

}
