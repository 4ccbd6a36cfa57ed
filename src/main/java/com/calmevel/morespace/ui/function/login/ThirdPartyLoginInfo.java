/*
 * Event that carries the result of a third-party sign-in: its type, token pair, uid, display name
 * and avatar URL. UserRegisterActivity reads loginType 1 as WeChat and 2 as Weibo when building
 * its requests.
 */
package com.calmevel.morespace.ui.function.login;

import com.calmevel.morespace.util.event.Event;

/**
 * @description 第三方登录返回信息的Event类
 */
public class ThirdPartyLoginInfo implements Event {
    public int loginType;
    public String accessToken;
    public String refreshToken;
    public String uid;
    public String username;
    public String avatarUrl;

    public ThirdPartyLoginInfo(int loginType, String accessToken, String refreshToken,
                               String uid, String name, String avatarUrl) {
        this.loginType = loginType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.uid = uid;
        // The name argument is kept as username, which registration later sends as "username".
        this.username = name;
        this.avatarUrl = avatarUrl;
    }
}
