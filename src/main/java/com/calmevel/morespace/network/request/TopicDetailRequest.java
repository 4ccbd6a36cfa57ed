/*
 * Describes a GET request for a single topic; the given id is appended directly after /topics/ in
 * the URL.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class TopicDetailRequest extends BaseRequest {

    public TopicDetailRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/topics/" + id, KoalaRequestType.GET);
    }
}
