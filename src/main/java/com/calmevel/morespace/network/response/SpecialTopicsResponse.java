/*
 * Holds a list of SpecialTopic entries with a Meta; neither field has a default, so both start
 * null.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Meta;
import com.calmevel.morespace.network.response.model.SpecialTopic;

import java.util.List;

public class SpecialTopicsResponse extends BaseResponse {
    public List<SpecialTopic> special_topics;

    public Meta meta;
}
