/*
 * Describes a DELETE request to /user/unbind_weibo on the shared host, matching the mobile and
 * WeChat unbind requests in form.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class UnBindWeiBoRequest extends BaseRequest {

    public UnBindWeiBoRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/unbind_weibo", KoalaRequestType.DELETE);
    }
}
