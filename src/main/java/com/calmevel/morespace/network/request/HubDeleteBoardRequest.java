/*
 * Builds a DELETE request for one board; it shares its URL with the edit board request and differs
 * only in the HTTP method.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubDeleteBoardRequest extends BaseRequest {

    public HubDeleteBoardRequest(String boardId) {
        super(NetworkConstants.getInstance().getHost() + "/admin/boards/" + boardId,
                KoalaRequestType.DELETE);
    }
}
