/*
 * Posted by IMController to mark a message needing notification, or, with no message, the end of a
 * sync.
 */
package com.calmevel.morespace.ui.function.im;

import com.calmevel.morespace.network.response.model.ConversationMessage;
import com.calmevel.morespace.util.event.Event;

public class MessageNotifyEvent implements Event {
    /**
     * Null when built with the no-argument constructor.
     */
    public ConversationMessage message;
    public MessageNotifyEvent() {
    }

    public MessageNotifyEvent(ConversationMessage message){
        this.message=message;
    }

}
