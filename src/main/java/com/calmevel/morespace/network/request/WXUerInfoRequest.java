/*
 * Describes a GET request to WeChat's SNS user-info endpoint at a fixed external URL.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class WXUerInfoRequest extends BaseRequest {
    public WXUerInfoRequest() {
        super("https://api.weixin.qq.com/sns/userinfo", KoalaRequestType.GET);
    }
}
