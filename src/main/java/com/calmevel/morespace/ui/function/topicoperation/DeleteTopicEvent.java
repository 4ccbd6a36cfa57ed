/*
 * Event naming one topic whose deletion the server confirmed; confirmDeleteTopic posts it.
 */
package com.calmevel.morespace.ui.function.topicoperation;

import com.calmevel.morespace.util.event.Event;

public class DeleteTopicEvent implements Event {
    public String topicId;

    public DeleteTopicEvent(String topicId) {
        this.topicId = topicId;
    }
}
