/*
 * Builds a POST request to the main host's reports collection with no id in the path.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class ReportsRequest extends BaseRequest {

    public ReportsRequest() {
        super(NetworkConstants.getInstance().getHost() + "/reports",
                KoalaRequestType.POST);
    }
}
