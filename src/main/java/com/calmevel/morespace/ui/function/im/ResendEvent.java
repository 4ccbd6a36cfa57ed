/*
 * Carries a message the user chose to resend after PrivateLetterFragment removed its failed row.
 */
package com.calmevel.morespace.ui.function.im;

import com.calmevel.morespace.network.response.model.ConversationMessage;
import com.calmevel.morespace.util.event.Event;

public class ResendEvent implements Event {
    public ConversationMessage message;

    public ResendEvent(ConversationMessage message) {
        this.message = message;
    }
}
