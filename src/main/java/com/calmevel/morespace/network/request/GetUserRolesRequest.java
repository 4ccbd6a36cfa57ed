/*
 * Builds a GET to the regular host's /user/permissions path, with no parameters preset.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class GetUserRolesRequest extends BaseRequest{

    public GetUserRolesRequest() {
        super(NetworkConstants.getInstance().getHost() + "/user/permissions", KoalaRequestType.GET);
    }
}
