/*
 * Holds the data of one reply: ids, floor number as text, body, author, timestamp, reaction
 * counts, the my_reaction list, an attachment and nested replies.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Reactions;
import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.network.response.model.ReplyAttachment;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.network.response.model.User;

import java.util.ArrayList;
import java.util.List;

public class PublishReplyResponse extends BaseResponse {
    public String id;
    public String parent_id;
    public String floor_no;
    public Topic topic;
    public String body;
    /**
     * my_reaction and replies start as empty lists rather than null.
     */
    public List<String> my_reaction = new ArrayList<>();
    public Reactions reactions_count;
    public ReplyAttachment attachment;
    public int replies_count;
    public List<Replies> replies = new ArrayList<>();

    public User user;

    public String ts;

    /**
     * floor is transient, so Java serialization skips it; it is kept apart from the string
     * floor_no.
     */
    public transient int floor;
}
