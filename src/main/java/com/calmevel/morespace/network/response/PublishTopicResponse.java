/*
 * Holds the data of one topic, with its author User, its Board, Reactions counts, reply and view
 * counts, and attachment type and url.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.network.response.model.Reactions;
import com.calmevel.morespace.network.response.model.User;

import java.util.ArrayList;
import java.util.List;

public class PublishTopicResponse extends BaseResponse {
    public String id;
    public String title;
    public String body;
    /**
     * Starts empty instead of null; the field is named my_reaction here but my_reactions in
     * TopicDetailResponse.
     */
    public List<String> my_reaction = new ArrayList<>();
    public String excerpt;

    public String attachment_type;
    public String attachment_url;

    public int replies_count;
    public int views_count;

    public String ts;

    public boolean favorited;

    public Reactions reactions_count;

    public User user;
    public Board board;
}
