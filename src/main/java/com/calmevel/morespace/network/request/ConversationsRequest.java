/*
 * Builds a GET to the regular host's /conversations list path, with no parameters preset.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class ConversationsRequest extends BaseRequest {

    public ConversationsRequest() {
        super(NetworkConstants.getInstance().getHost() + "/conversations", KoalaRequestType.GET);
    }

}
