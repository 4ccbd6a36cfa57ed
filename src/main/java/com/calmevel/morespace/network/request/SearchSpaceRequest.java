/*
 * Builds a GET request to the admin host's hub space search path, parallel to the topic search
 * request.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class SearchSpaceRequest extends BaseRequest {

    public SearchSpaceRequest() {
        super(NetworkConstants.getInstance().getAdminHost() + "/hub/search/spaces",
                KoalaRequestType.GET);
    }
}
