/*
 * Holds a list of Topic objects with a Meta; both fields start null until assigned.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Meta;
import com.calmevel.morespace.network.response.model.Topic;

import java.util.List;

public class TopicsResponse extends BaseResponse {
    public List<Topic> topics;

    public Meta meta;
}
