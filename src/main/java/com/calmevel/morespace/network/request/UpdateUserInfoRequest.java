/*
 * Describes a PATCH request on the /user resource, with the base URL chosen differently by each of
 * two constructors.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class UpdateUserInfoRequest extends BaseRequest {

    public UpdateUserInfoRequest() {
        // The passport URL serves /user only while MainApplication.enabled is set; otherwise the
        // ordinary host does.
        if (MainApplication.enabled) {
            url = NetworkConstants.getInstance().getPassportUrl() + "/user";
        } else {
            url = NetworkConstants.getInstance().getHost() + "/user";
        }
        method = KoalaRequestType.PATCH;

    }

    /**
     * This form always targets the ordinary host, whatever MainApplication.enabled holds.
     */
    public UpdateUserInfoRequest(boolean isPassorptEnable) {
        url = NetworkConstants.getInstance().getHost() + "/user";
        method = KoalaRequestType.PATCH;
    }

}
