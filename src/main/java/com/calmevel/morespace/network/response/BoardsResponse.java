/*
 * Holds a list of Board objects with a Meta; neither field has a default, so both start null.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.network.response.model.Meta;

import java.util.List;

public class BoardsResponse extends BaseResponse {
    public List<Board> boards;

    public Meta meta;
}
