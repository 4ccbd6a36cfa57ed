/*
 * Holds a list of Conversation objects with a Meta; conversations starts as an empty ArrayList, so
 * it can be iterated before any assignment without a null check.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Conversation;
import com.calmevel.morespace.network.response.model.Meta;

import java.util.ArrayList;
import java.util.List;

public class ConversationsResponse extends BaseResponse {
    public List<Conversation> conversations = new ArrayList<>();

    public Meta meta;
}
