/*
 * Event naming one reply whose deletion the server confirmed; confirmDeleteReply posts it.
 */
package com.calmevel.morespace.ui.function.topicoperation;

import com.calmevel.morespace.util.event.Event;

public class DeleteReplyEvent implements Event {
    public String replyId;

    public DeleteReplyEvent(String replyId) {
        this.replyId = replyId;
    }
}
