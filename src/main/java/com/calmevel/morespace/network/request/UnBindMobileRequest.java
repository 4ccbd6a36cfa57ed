/*
 * Describes a DELETE request to /user/unbind_mobile, the mobile counterpart of the WeChat and
 * Weibo unbind requests.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class UnBindMobileRequest extends BaseRequest {

    public UnBindMobileRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/unbind_mobile", KoalaRequestType.DELETE);
    }
}
