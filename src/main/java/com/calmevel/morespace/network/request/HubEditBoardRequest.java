/*
 * Builds a PATCH request for one board on the main host; the same URL with DELETE is the board
 * delete request.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubEditBoardRequest extends BaseRequest {

    public HubEditBoardRequest(String boardId) {
        super(NetworkConstants.getInstance().getHost() + "/admin/boards/" + boardId,
                KoalaRequestType.PATCH);
    }
}
