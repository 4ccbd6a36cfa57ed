/*
 * Builds a POST to the admin moderators endpoint of one board; e.g. id 7 gives
 * /admin/boards/7/moderators on the regular host.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class AllotModeratorsRequest extends BaseRequest {
    public AllotModeratorsRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/admin/boards/" + id + "/moderators", KoalaRequestType.POST);
    }
}
