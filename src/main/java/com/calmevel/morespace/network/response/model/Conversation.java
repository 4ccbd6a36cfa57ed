/*
 * Conversation with a partner, unread count, read time and latest message, which the getter fills
 * with a placeholder when absent.
 */
package com.calmevel.morespace.network.response.model;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;

public class Conversation {
    public String channel;
    public User partner;
    public int unread_count;
    public String read_ts;
    public ConversationMessage top_message;

    public ConversationMessage getTop_message() {
        // A null top_message is replaced by a text placeholder stamped with the current time in
        // seconds and stored in the field, so later calls return the same object.
        if(top_message == null){
            top_message = new ConversationMessage();
            top_message.text = MainApplication.getInstance().getString(R.string.no_pl_message);
            top_message.ts = String.valueOf(System.currentTimeMillis() / 1000);
            top_message.media_type = "text";
            return top_message;
        }
        return top_message;
    }
}
