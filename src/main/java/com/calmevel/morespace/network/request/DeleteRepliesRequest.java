/*
 * Builds a DELETE for one reply, with the id appended directly as the last path segment.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class DeleteRepliesRequest extends BaseRequest {

    public DeleteRepliesRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/replies/" + id, KoalaRequestType.DELETE);
    }

}
