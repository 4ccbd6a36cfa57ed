/*
 * Builds a GET request for the main host's notifications list; the POST counterpart targets
 * notification_reads.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class NotificationRequest extends BaseRequest {

    public NotificationRequest() {
        super(NetworkConstants.getInstance().getHost() + "/notifications",
                KoalaRequestType.GET);
    }
}
