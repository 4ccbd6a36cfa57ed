/*
 * Holds SearchTopic results with a Meta; both fields stay null until assigned.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Meta;
import com.calmevel.morespace.network.response.model.SearchTopic;

import java.util.List;

public class SearchTopicResponse extends BaseResponse {
    public List<SearchTopic> topics;
    public Meta meta;
}
