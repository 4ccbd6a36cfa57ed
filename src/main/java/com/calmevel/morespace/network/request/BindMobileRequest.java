package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class BindMobileRequest extends BaseRequest {

    public BindMobileRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/bind_mobile", KoalaRequestType.POST);
        // Every instance starts with country_code preset to 86.
        addParams("country_code", "86");
    }

}
