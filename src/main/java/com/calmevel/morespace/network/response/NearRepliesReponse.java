/*
 * Holds one reply, a list of replies and their Topic; all three start null.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.network.response.model.Topic;

import java.util.List;

public class NearRepliesReponse extends BaseResponse {
    public List<Replies> replies;

    public Replies reply;

    public Topic topic;
}
