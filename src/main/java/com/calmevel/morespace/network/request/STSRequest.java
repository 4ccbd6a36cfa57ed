/*
 * Builds a POST request, taking no arguments, to the main host's STS token path under user.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class STSRequest extends BaseRequest {
    public STSRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/aliyun_sts_token",
                KoalaRequestType.POST);
    }
}
