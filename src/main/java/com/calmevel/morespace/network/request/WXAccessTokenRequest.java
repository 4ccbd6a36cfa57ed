/*
 * Describes a GET request to WeChat's OAuth2 access-token endpoint, a fixed URL outside the app's
 * host.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class WXAccessTokenRequest extends BaseRequest {

    public WXAccessTokenRequest() {
        super("https://api.weixin.qq.com/sns/oauth2/access_token", KoalaRequestType.GET);
    }
}
