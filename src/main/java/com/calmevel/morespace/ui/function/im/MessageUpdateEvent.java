/*
 * Reports the outcome of a send, holding either the server's copy of the message or the unique_id
 * that failed.
 */
package com.calmevel.morespace.ui.function.im;

import com.calmevel.morespace.network.response.model.ConversationMessage;
import com.calmevel.morespace.util.event.Event;

public class MessageUpdateEvent implements Event {
    public ConversationMessage message;
    /**
     * Set only by the String constructor; the other constructor leaves it null.
     */
    public String failedUniqueId;

    public MessageUpdateEvent(ConversationMessage message) {
        this.message = message;
    }

    public MessageUpdateEvent(String failedUniqueId) {
        this.failedUniqueId = failedUniqueId;
    }
}
