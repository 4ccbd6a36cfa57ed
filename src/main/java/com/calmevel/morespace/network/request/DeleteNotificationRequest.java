/*
 * Builds a DELETE for one notification, with the id appended directly as the last path segment.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class DeleteNotificationRequest extends BaseRequest {
    public DeleteNotificationRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/notifications/" + id, KoalaRequestType.DELETE);
    }
}
