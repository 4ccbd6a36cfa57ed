/*
 * Builds a POST to the regular host's /user/bind_weibo path, with no parameters preset.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class BindWeiBoRequest extends BaseRequest{

    public BindWeiBoRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/bind_weibo", KoalaRequestType.POST);
    }
}
