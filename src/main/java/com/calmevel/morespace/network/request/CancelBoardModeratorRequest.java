/*
 * Builds a DELETE that removes one moderator from one board; e.g. boards 3 and user 9 give
 * /admin/boards/3/moderators/9.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class CancelBoardModeratorRequest extends BaseRequest{

    public CancelBoardModeratorRequest(String boardId, String userId) {
        super(NetworkConstants.getInstance().getHost() + "/admin/boards/" + boardId + "/moderators/" + userId, KoalaRequestType.DELETE);
    }
}
