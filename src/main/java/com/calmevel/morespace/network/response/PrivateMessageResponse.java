/*
 * Holds a page of ConversationMessage objects and its Meta; neither field is initialised, so both
 * start null.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.ConversationMessage;
import com.calmevel.morespace.network.response.model.Meta;

import java.util.List;

public class PrivateMessageResponse extends BaseResponse {
    public List<ConversationMessage> messages;
    public Meta meta;
}
