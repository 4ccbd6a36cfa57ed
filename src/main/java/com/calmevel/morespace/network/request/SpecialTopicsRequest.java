/*
 * Describes a GET request listing special topics, its URL formed by appending /special_topics to
 * the NetworkConstants host.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class SpecialTopicsRequest extends BaseRequest {

    public SpecialTopicsRequest() {
        super(NetworkConstants.getInstance().getHost() + "/special_topics", KoalaRequestType.GET);
    }
}
