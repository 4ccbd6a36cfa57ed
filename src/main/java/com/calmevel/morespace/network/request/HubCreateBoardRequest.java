/*
 * Builds a POST request to the main host's admin boards collection; unlike the edit and delete
 * board requests, the URL carries no board id.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubCreateBoardRequest extends BaseRequest {

    public HubCreateBoardRequest() {
        super(NetworkConstants.getInstance().getHost() + "/admin/boards",
                KoalaRequestType.POST);
    }

}
