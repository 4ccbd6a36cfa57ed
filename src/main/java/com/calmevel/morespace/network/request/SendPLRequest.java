/*
 * Describes a POST request that sends a message into one conversation, whose id goes straight into
 * the URL path.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class SendPLRequest extends BaseRequest {

    public SendPLRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/conversations/" + id + "/messages",
                KoalaRequestType.POST);
    }
}
