/*
 * Builds a GET request to the admin host's hub topic search path; no search terms are in the URL.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class SearchHubTopicRequest extends BaseRequest {

    public SearchHubTopicRequest() {
        super(NetworkConstants.getInstance().getAdminHost() + "/hub/search/topics",
                KoalaRequestType.GET);
    }
}
