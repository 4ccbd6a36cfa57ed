/*
 * Posted by IMController.downloadMedia for socket-delivered messages; PrivateLetterFragment adds
 * those from other users.
 */
package com.calmevel.morespace.ui.function.im;

import com.calmevel.morespace.network.response.model.ConversationMessage;
import com.calmevel.morespace.util.event.Event;

public class NewMessageEvent implements Event {
    public ConversationMessage message;

    public NewMessageEvent(ConversationMessage message) {
        this.message = message;
    }
}
