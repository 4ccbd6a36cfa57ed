/*
 * Describes a GET request for the /subscriptions endpoint, with its URL built from the shared host
 * in NetworkConstants.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class SubscriptionRequest extends BaseRequest {

    public SubscriptionRequest() {
        super(NetworkConstants.getInstance().getHost() + "/subscriptions", KoalaRequestType.GET);
    }
}
