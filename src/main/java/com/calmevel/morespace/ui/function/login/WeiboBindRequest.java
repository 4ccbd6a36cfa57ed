package com.calmevel.morespace.ui.function.login;

import com.calmevel.morespace.util.event.Event;

/**
 * @description 已登录用户绑定微博时的授权信息Event类
 */
public class WeiboBindRequest implements Event {
    /**
     * Assigned in argument order. WBEntryActivity passes (accessToken, refreshToken, uid), so token
     * holds the access token, uid the refresh token and extra the uid; SettingActivity hands them
     * on to AccountBindingHelper.bindWeibo in that order.
     */
    public String token;
    public String uid;
    public String extra;

    public WeiboBindRequest(String token, String uid, String extra) {
        this.token = token;
        this.uid = uid;
        this.extra = extra;
    }
}
