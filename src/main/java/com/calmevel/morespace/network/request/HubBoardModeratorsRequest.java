/*
 * Builds a GET request listing the moderators of one board under the main host's admin boards
 * path.
 */
package com.calmevel.morespace.network.request;

import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaRequestType;

public class HubBoardModeratorsRequest extends BaseRequest {

    /**
     * A null boardId is concatenated into the path as the text "null".
     */
    public HubBoardModeratorsRequest(String boardId) {
        super(NetworkConstants.getInstance().getHost() + "/admin/boards/" + boardId + "/moderators",
                KoalaRequestType.GET);
    }
}
