/*
 * Builds a POST to the regular host's /user/bind_wechat path, with no parameters preset.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class BindWeChatRequest extends BaseRequest{

    public BindWeChatRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/bind_wechat", KoalaRequestType.POST);
    }

}
