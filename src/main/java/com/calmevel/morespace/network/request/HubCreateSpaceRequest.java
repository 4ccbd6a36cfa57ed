/*
 * Builds a POST request to the hub spaces collection on the admin host, not the main host that
 * most requests here use.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubCreateSpaceRequest extends BaseRequest {

    public HubCreateSpaceRequest() {
        super(NetworkConstants.getInstance().getAdminHost() + "/hub/spaces",
                KoalaRequestType.POST);
    }
}
