/*
 * Describes a GET request for the repliers of one topic, with the topic id placed between /topics/
 * and /repliers.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class TopicRepliersRequest extends BaseRequest {

    public TopicRepliersRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/topics/" + id + "/repliers", KoalaRequestType.GET);
    }
}
