/*
 * Builds a PATCH that sets the user's avatar. It uses the admin host's /hub path when
 * MainApplication.enabled is true and the regular host otherwise.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class AvatarRequest extends BaseRequest{
    public AvatarRequest() {
        if (MainApplication.enabled) {
            this.url = NetworkConstants.getInstance().getAdminHost() + "/hub/user/set_avatar";
        } else {
            this.url = NetworkConstants.getInstance().getHost() + "/user/set_avatar";
        }
        this.method = KoalaRequestType.PATCH;
    }

    /**
     * Ignores MainApplication.enabled and always targets the regular host, whatever the argument's
     * value.
     */
    public AvatarRequest(boolean isHub) {
        this.url = NetworkConstants.getInstance().getHost() + "/user/set_avatar";
        this.method = KoalaRequestType.PATCH;
    }
}
