/*
 * Builds a GET to the regular host's /boards collection path, with no parameters preset.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class BoardsRequest extends BaseRequest{

    public BoardsRequest() {
        super(NetworkConstants.getInstance().getHost() + "/boards", KoalaRequestType.GET);
    }

}
