/*
 * Builds a POST request to the main host's notification reads path, with no notification id in the
 * URL.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class NotificationReadRequest extends BaseRequest {

    public NotificationReadRequest() {
        super(NetworkConstants.getInstance().getHost() + "/notification_reads",
                KoalaRequestType.POST);
    }
}
