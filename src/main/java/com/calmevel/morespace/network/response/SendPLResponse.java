/*
 * Holds the fields of one sent message: id, text, sender, unique_id, channel, media type,
 * attachment and timestamp. cloneMessage() converts them into a ConversationMessage.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.ConversationMessage;
import com.calmevel.morespace.network.response.model.MessageAttachment;
import com.calmevel.morespace.network.response.model.User;

public class SendPLResponse extends BaseResponse {

    public String id;

    public String text;

    public User sender;

    public String unique_id;

    public String channel;

    public String media_type;

    public MessageAttachment attachment;

    public String ts;

    /**
     * Copies all eight fields one to one; sender and attachment are shared objects, not copies, so
     * a change made to them through either message shows in both.
     */
    public ConversationMessage cloneMessage() {
        ConversationMessage conversationMessage = new ConversationMessage();
        conversationMessage.id = this.id;
        conversationMessage.text = this.text;
        conversationMessage.sender = this.sender;
        conversationMessage.unique_id = this.unique_id;
        conversationMessage.channel = this.channel;
        conversationMessage.media_type = this.media_type;
        conversationMessage.attachment = this.attachment;
        conversationMessage.ts = this.ts;
        return conversationMessage;
    }
}
