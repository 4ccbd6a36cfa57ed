/*
 * Builds a GET request for the created spaces list on the admin host's hub path; the joined spaces
 * list uses the same host.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubMyCreateSpaceRequest extends BaseRequest {

    public HubMyCreateSpaceRequest() {
        super(NetworkConstants.getInstance().getAdminHost() + "/hub/created_spaces",
                KoalaRequestType.GET);
    }
}
