package com.calmevel.morespace.ui.function.login;

import com.calmevel.morespace.util.event.Event;

/**
 * @description 已登录用户绑定微信时的授权信息Event类
 */
public class WechatLoginEvent implements Event {
    /**
     * Assigned in argument order. WXEntryActivity passes (access_token, refresh_token, unionid), so
     * code holds the access token, state the refresh token and extra the uid; SettingActivity
     * hands them on to AccountBindingHelper.bindWeChat in that order.
     */
    public String code;
    public String state;
    public String extra;

    public WechatLoginEvent(String code, String state, String extra) {
        this.code = code;
        this.state = state;
        this.extra = extra;
    }
}
