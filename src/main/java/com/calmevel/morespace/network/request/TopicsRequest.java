/*
 * Describes a GET request for the topic list, built by appending /topics to the NetworkConstants
 * host.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class TopicsRequest extends BaseRequest {

    public TopicsRequest() {
        super(NetworkConstants.getInstance().getHost() + "/topics", KoalaRequestType.GET);
    }
}
