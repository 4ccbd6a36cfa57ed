/*
 * Holds a list of BoardTopic entries in the field boards, which stays null until assigned.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.BoardTopic;

import java.util.List;

public class BoardsRecommendTopicResponse extends BaseResponse {
    public List<BoardTopic> boards;
}
