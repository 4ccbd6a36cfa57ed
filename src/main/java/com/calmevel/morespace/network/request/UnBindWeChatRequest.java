/*
 * Describes a DELETE request to /user/unbind_wechat on the shared host, matching the mobile and
 * Weibo unbind requests in form.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class UnBindWeChatRequest extends BaseRequest {

    public UnBindWeChatRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/unbind_wechat", KoalaRequestType.DELETE);
    }
}
