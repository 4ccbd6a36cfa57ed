/*
 * Describes a GET request for the topic search endpoint, its URL built from the host
 * NetworkConstants supplies.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class SearchTopicRequest extends BaseRequest {

    public SearchTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/search/topics", KoalaRequestType.GET);
    }
}
