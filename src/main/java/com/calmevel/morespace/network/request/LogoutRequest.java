/*
 * Builds a DELETE request to the main host's logout path.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class LogoutRequest extends BaseRequest {

    /**
     * Public and not set by the constructor, so it stays 0 until a caller assigns it.
     */
    public int   type;

    public LogoutRequest() {
        super(NetworkConstants.getInstance().getHost() + "/logout",
                KoalaRequestType.DELETE);
    }
}
