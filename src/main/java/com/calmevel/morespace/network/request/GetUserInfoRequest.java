/*
 * Builds a GET for the current user. It uses the admin host's /hub/user when
 * MainApplication.enabled is true and the regular host's /user otherwise.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class GetUserInfoRequest extends BaseRequest{

    public GetUserInfoRequest() {
        if (MainApplication.enabled) {
            this.url = NetworkConstants.getInstance().getAdminHost() + "/hub/user";
        } else {
            this.url = NetworkConstants.getInstance().getHost() + "/user";
        }
        this.method = KoalaRequestType.GET;
    }

    /**
     * Skips the flag check and always uses the regular host's /user, whatever the argument's
     * value.
     */
    public GetUserInfoRequest(boolean isHub) {
        super(NetworkConstants.getInstance().getHost() + "/user", KoalaRequestType.GET);
    }
}
