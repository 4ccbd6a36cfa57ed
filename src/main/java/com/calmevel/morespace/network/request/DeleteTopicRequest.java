/*
 * Builds a DELETE for one topic, with the id appended directly as the last path segment.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class DeleteTopicRequest extends BaseRequest {

    public DeleteTopicRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/topics/" + id, KoalaRequestType.DELETE);
    }

}
